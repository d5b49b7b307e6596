/* Stand-in for IBM's ORB service context: data a request carries besides its arguments, under an id. */
package com.ibm.CORBA.iiop;

public class ServiceContext {
    private final int id;
    private final byte[] contextData;

    public ServiceContext(int id, byte[] contextData) {
        this.id = id;
        this.contextData = contextData;
    }

    public int getId() {
        return id;
    }

    public byte[] getContextData() {
        return contextData;
    }
}
