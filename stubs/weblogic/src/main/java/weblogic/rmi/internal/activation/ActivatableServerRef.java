/* Stand-in for WebLogic's activatable server reference: creates the remote object on the first call. */
package weblogic.rmi.internal.activation;

import java.util.concurrent.Callable;

import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.internal.BasicServerRef;
import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.OutboundResponse;

public class ActivatableServerRef extends BasicServerRef {
    private final Callable<?> activator;
    private Object impl;

    public ActivatableServerRef(Callable<?> activator) {
        super(null);
        this.activator = activator;
    }

    @Override
    public void invoke(RuntimeMethodDescriptor md, InboundRequest request, OutboundResponse response) throws Exception {
        Object target;
        synchronized (this) {
            if (impl == null) {
                impl = activator.call();
            }
            target = impl;
        }
        dispatch(target, md, request, response);
    }
}
