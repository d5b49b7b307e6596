/* Stand-in for IBM's ORB server response: the reply to a request, its result or what it threw. */
package com.ibm.CORBA.iiop;

public class ServerResponse {
    private final Object result;
    private final Throwable exception;

    public ServerResponse(Object result, Throwable exception) {
        this.result = result;
        this.exception = exception;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }
}
