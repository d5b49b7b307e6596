/*
 * Tags each outgoing JBoss Remoting call with the current transaction's cross-process metadata
 * before the real invoke runs. It finds the target java.lang.reflect.Method by reflection on the
 * request's parameter object. It then stores the metadata and a "declaringClass/methodName" key in
 * the request payload map under two fixed keys, which the server side reads back. Any failure
 * while tagging is logged and swallowed, so the original call still proceeds.
 */
package org.jboss.remoting;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;

import org.jboss.ejb3.proxy.impl.invocation.StatefulRemoteInvocation;
import org.jboss.invocation.Invocation;

/**
 * JBoss EJB3 client.
 */
@Weave(type = MatchType.BaseClass)
public class MicroRemoteClientInvoker {

    @Trace
    public Object invoke(final InvocationRequest invocationReq) throws Throwable {
        try {
            // Fetched once before either branch, so both branches store the same value; if this
            // throws, nothing is tagged and the catch below logs it.
            String metadata = AgentBridge.getAgent().getTransaction().getCrossProcessState().getRequestMetadata();
            Field advisedMethodField = null;
            // Exact class comparison: a subclass of Invocation matches neither branch and is sent
            // untagged. A null parameter throws here and lands in the catch.
            if (invocationReq.getParameter().getClass().equals(Invocation.class)) {
                // getDeclaredField sees only fields declared on this exact class, which the equals
                // check above ensures.
                advisedMethodField = invocationReq.getParameter().getClass().getDeclaredField("method");
                advisedMethodField.setAccessible(true);
                Method advisedMethod = (Method) advisedMethodField.get(invocationReq.getParameter());
                // Skipping the create method.
                if (!advisedMethod.getName().equals("create")) {
                    // The payload map is created on demand so the two put calls below never hit a
                    // null map.
                    if (invocationReq.getRequestPayload() == null) {
                        invocationReq.setRequestPayload(new HashMap<Object, Object>());
                    }
                    invocationReq.getRequestPayload().put("__BW_REQUEST_METADATA__", metadata);
                    OneApm.getAgent().getLogger().log(Level.FINEST, "JBoss EJB: Custom method invoke.");
                    String methodName = advisedMethod.getName();
                    // Key form is declaring class name, slash, method name, e.g.
                    // com.example.CartBean/checkout; the server takes the method name from after
                    // the first slash.
                    String key = advisedMethod.getDeclaringClass().getName() + "/" + methodName;
                    invocationReq.getRequestPayload().put("__BW_REQUEST_KEY__", key);
                    OneApm.getAgent().getLogger().log(Level.FINEST, "JBoss EJB: RequestMetaData: " + metadata);
                }

            } else if (invocationReq.getParameter().getClass().equals(StatefulRemoteInvocation.class)) {
                // Here the field is declared on the superclass, so the lookup goes one level up;
                // unlike the first branch, no method name is skipped.
                advisedMethodField = invocationReq.getParameter().getClass().getSuperclass().getDeclaredField("advisedMethod");
                advisedMethodField.setAccessible(true);
                Method advisedMethod = (Method) advisedMethodField.get(invocationReq.getParameter());
                if (invocationReq.getRequestPayload() == null) {
                    invocationReq.setRequestPayload(new HashMap<Object, Object>());
                }
                invocationReq.getRequestPayload().put("__BW_REQUEST_METADATA__", metadata);
                OneApm.getAgent().getLogger().log(Level.FINEST, "JBoss EJB: Custom method invoke.");
                String methodName = advisedMethod.getName();
                String key = advisedMethod.getDeclaringClass().getName() + "/" + methodName;
                invocationReq.getRequestPayload().put("__BW_REQUEST_KEY__", key);
                OneApm.getAgent().getLogger().log(Level.FINEST, "JBoss EJB: RequestMetaData: " + metadata);
            }

        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE,
                    e,
                    "jboss-ejb MicroRemoteClientInvoker invoke(InvocationRequest) exception",
                    new Object[0]);
        }

        // Reached whether or not tagging succeeded, since every exception above is caught.
        return Weaver.callOriginal();
    }

}
