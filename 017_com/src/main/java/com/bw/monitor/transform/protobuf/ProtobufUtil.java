/*
 * Shared constants and naming helpers for the protobuf hooks. NUMBER and TYPE describe the extra
 * string field that carries cross-process request metadata inside messages. The two methods name
 * the current transaction and the traced method's metric from a message class name, an optional
 * RPC method name and an optional direction. The channel, callback and builder hooks call them
 * before handing control to the original code.
 */
package com.bw.monitor.transform.protobuf;

import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.bridge.TransactionNamePriority;
import com.google.protobuf.WireFormat;

import java.text.MessageFormat;

public class ProtobufUtil {
    public final static int NUMBER = Integer.MAX_VALUE;
    // wire tag of field NUMBER with the length-delimited (string) wire type
    public final static int TAG = -6;
    /**
     * This is the length-delimited wire type, which matches how Message.Builder writes the
     * metadata with addLengthDelimited.
     */
    public final static int TYPE = WireFormat.FieldType.STRING.getWireType();

    private final static String TRANSACTION_PREFIX = "Message";
    private final static String PROTOBUF = "Protobuf";
    public final static String SEND="send";
    public final static String RECEIVE="receive";
    private final static String SERVER_NAME_FORMAT = "Protobuf/{0}/{1}";
    private final static String METRIC_NAME_FORMAT = "Protobuf/{0}/{1}/{2}";


    /**
     * A null method drops the last name segment. For example, proxy "a.B" with method "get" yields
     * the segments Message, Protobuf, a.B, get.
     */
    public static void nameRpcTransactionName(String proxyName, String method, TransactionNamePriority priority) {
        if (method != null)
            AgentBridge.getAgent().getTransaction().setTransactionName(priority, false, TRANSACTION_PREFIX, PROTOBUF, proxyName, method);
        else {
            AgentBridge.getAgent().getTransaction().setTransactionName(priority, false, TRANSACTION_PREFIX, PROTOBUF, proxyName);
        }
    }

    /**
     * Picks one of four shapes. Direction and method give "Protobuf/a.B/get/send", direction alone
     * gives "Protobuf/a.B/send", method alone gives "Protobuf/a.B/get", and neither gives
     * "Protobuf/a.B".
     */
    public static void nameRpcMetricName(TracedMethod tracedMethod, String proxyName, String method, String sendOrReceive) {
        if (sendOrReceive == null)
            if (method != null)
                tracedMethod.setMetricName(MessageFormat.format(SERVER_NAME_FORMAT, proxyName, method));
            else
                tracedMethod.setMetricName(PROTOBUF + "/" + proxyName);
        else if (method != null)
            tracedMethod.setMetricName(MessageFormat.format(METRIC_NAME_FORMAT, proxyName, method, sendOrReceive));
        else
            tracedMethod.setMetricName(MessageFormat.format(SERVER_NAME_FORMAT, proxyName, sendOrReceive));
    }
}
