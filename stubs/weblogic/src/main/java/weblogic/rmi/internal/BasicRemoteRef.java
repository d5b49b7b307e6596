/* Stand-in for WebLogic's client-side remote reference: sends each call to its server ref on an execute thread. */
package weblogic.rmi.internal;

import java.lang.reflect.Method;
import java.rmi.Remote;

import weblogic.rjvm.CallMessage;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.OutboundResponse;

public class BasicRemoteRef implements RemoteReference {
    private final BasicServerRef serverRef;

    public BasicRemoteRef(BasicServerRef serverRef) {
        this.serverRef = serverRef;
    }

    @Override
    public Object invoke(Remote stub, final RuntimeMethodDescriptor md, Object[] args, Method method) throws Throwable {
        final InboundRequest request = new CallMessage(args).send();
        final OutboundResponse response = new OutboundResponse();
        Thread execute = new Thread("ExecuteThread") {
            @Override
            public void run() {
                try {
                    serverRef.invoke(md, request, response);
                } catch (Throwable e) {
                    response.setThrowable(e);
                }
            }
        };
        execute.start();
        execute.join();
        return response.getResult();
    }
}
