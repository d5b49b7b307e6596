/* Stand-in for JBoss EJB3's stateful remote invocation: a stateful session bean call sent to the server. */
package org.jboss.ejb3.proxy.impl.invocation;

import java.lang.reflect.Method;

import org.jboss.aop.joinpoint.MethodInvocation;

public class StatefulRemoteInvocation extends MethodInvocation {
    private static final long serialVersionUID = 1L;

    public StatefulRemoteInvocation(Method advisedMethod) {
        super(advisedMethod);
    }
}
