/*
 * Traces invoke on this remote reference class and its subclasses, naming each call's metric after
 * the target EJB class and method unless the agent ignores that pair. Any failure while naming is
 * logged at FINE, and the original invoke runs regardless.
 */
package weblogic.rmi.internal;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.text.MessageFormat;
import java.util.logging.Level;

import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;

@Weave(type = MatchType.BaseClass)
public class BasicRemoteRef {
    @Trace
    public Object invoke(Remote remote, RuntimeMethodDescriptor md, Object args[],
            Method method) throws Throwable {
        try {
            String signature = md.getSignature();
            String methodName = signature.substring(0, signature.indexOf("("));
            String key = AgentBridge.privateApi.getEjbClassName(md);
            if (key != null && !AgentBridge.privateApi.ignoreEjb(key, methodName)) {
                key = key + "/" + methodName;
                // With key "com.x.FooBean" and method "hello", the metric becomes
                // "ExternalEjb/com.x.FooBean/hello".
                String metricName = MessageFormat.format("ExternalEjb/{0}", key);
                AgentBridge.getAgent().getTracedMethod().setMetricName(new String[]{metricName});
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "weblogic.rmi.internal.BasicRemoteRef invoke exception");
        }
        // The original invoke runs whether or not naming succeeded, and its result is returned as
        // is.
        return Weaver.callOriginal();
    }

}
