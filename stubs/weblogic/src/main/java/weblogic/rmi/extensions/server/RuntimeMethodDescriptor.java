/* Stand-in for WebLogic's RMI method descriptor: the remote method a call names. */
package weblogic.rmi.extensions.server;

import java.lang.reflect.Method;

public class RuntimeMethodDescriptor {
    private final Method method;

    public RuntimeMethodDescriptor(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }

    /** The method's name and parameter types, e.g. {@code charAt(int)}. */
    public String getSignature() {
        StringBuilder signature = new StringBuilder(method.getName()).append('(');
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            signature.append(i > 0 ? "," : "").append(types[i].getName());
        }
        return signature.append(')').toString();
    }
}
