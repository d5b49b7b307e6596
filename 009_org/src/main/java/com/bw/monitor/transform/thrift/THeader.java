/*
 * Defines two fixed Thrift field descriptors, each with a name, a wire type (TType.STRING for
 * both) and a field id, and offers linear lookups by name or by id. Both lookups scan the
 * constants in declaration order and return the first match.
 */
package com.bw.monitor.transform.thrift;

import org.apache.thrift.protocol.TType;

public enum THeader {
    HEADER("", TType.STRING, Short.MIN_VALUE),
    EMPTY("", TType.STRING, (short)0);

    private final String name;
    private final byte type;
    private final short id;


    THeader(String name, byte type, short id) {
        this.name = name;
        this.type = type;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public byte getType() {
        return type;
    }

    public short getId() {
        return id;
    }

    /**
     * A null argument matches nothing, because equals is called on the constant's own name, so the
     * method returns EMPTY instead of failing.
     */
    public static THeader getTHeaderByName(String name) {
        for (THeader tHeader : THeader.values()) {
            if (tHeader.name.equals(name)) {
                return tHeader;
            }
        }
        return EMPTY;
    }

    /**
     * Any id other than Short.MIN_VALUE or 0 falls through to EMPTY, so callers never receive
     * null.
     */
    public static THeader getTHeaderById(short id) {
        for (THeader tHeader : THeader.values()) {
            if (tHeader.id == id) {
                return tHeader;
            }
        }
        return EMPTY;
    }


}
