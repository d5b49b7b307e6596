/* Stand-in for WebLogic's server-side reference: runs a received call on the remote object. */
package weblogic.rmi.internal;

import java.lang.reflect.InvocationTargetException;

import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.OutboundResponse;

public class BasicServerRef {
    private final Object impl;

    public BasicServerRef(Object impl) {
        this.impl = impl;
    }

    public void invoke(RuntimeMethodDescriptor md, InboundRequest request, OutboundResponse response) throws Exception {
        dispatch(impl, md, request, response);
    }

    /** Calls the method on {@code impl}; its result or what it threw is the response. */
    protected static void dispatch(Object impl, RuntimeMethodDescriptor md, InboundRequest request,
            OutboundResponse response) throws IllegalAccessException {
        try {
            response.setResult(md.getMethod().invoke(impl, request.getArguments()));
        } catch (InvocationTargetException e) {
            response.setThrowable(e.getCause());
        }
    }
}
