/* Stand-in for IBM's ORB server delegate: hands each received request to its target object. */
package com.ibm.CORBA.iiop;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ServerDelegate {

    /** Calls the target's public method named after the operation with the request's arguments. */
    public ServerResponse dispatch(ServerRequest request) {
        Object target = request.getTarget();
        Object[] args = request.getArguments();
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(request.getOperationName()) && method.getParameterTypes().length == args.length) {
                try {
                    return new ServerResponse(method.invoke(target, args), null);
                } catch (InvocationTargetException e) {
                    return new ServerResponse(null, e.getCause());
                } catch (IllegalAccessException e) {
                    return new ServerResponse(null, e);
                }
            }
        }
        return new ServerResponse(null, new NoSuchMethodException(request.getOperationName()));
    }
}
