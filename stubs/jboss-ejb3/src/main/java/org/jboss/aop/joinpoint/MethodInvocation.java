/* Stand-in for JBoss AOP's method invocation: the call of one advised method. */
package org.jboss.aop.joinpoint;

import java.io.Serializable;
import java.lang.reflect.Method;

public class MethodInvocation implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The method called; it stays with the caller (a Method is not serializable). */
    protected transient Method advisedMethod;

    public MethodInvocation(Method advisedMethod) {
        this.advisedMethod = advisedMethod;
    }
}
