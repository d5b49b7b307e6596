/* Stand-in for IBM's ORB server request: a received call, with its target, operation, arguments and service contexts. */
package com.ibm.CORBA.iiop;

public class ServerRequest {
    private final Object target;
    private final String operationName;
    private final Object[] arguments;
    private final ServiceContext[] contexts;

    public ServerRequest(Object target, String operationName, Object[] arguments, ServiceContext... contexts) {
        this.target = target;
        this.operationName = operationName;
        this.arguments = arguments;
        this.contexts = contexts;
    }

    public Object getTarget() {
        return target;
    }

    public String getOperationName() {
        return operationName;
    }

    public Object[] getArguments() {
        return arguments;
    }

    /** @return the service context with this id, or null when the request carries none. */
    public ServiceContext getServiceContext(int id) {
        for (ServiceContext context : contexts) {
            if (context.getId() == id) {
                return context;
            }
        }
        return null;
    }
}
