/*
 * Client-side hook for remote calls on this class and its subclasses. Each traced invoke renames
 * its metric as an external EJB call, built from the bean class the agent derives from the
 * descriptor and the method name taken from the signature. Calls the agent's ignore rule matches
 * keep their default metric name.
 */
package weblogic.rmi.cluster;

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
public class ClusterableRemoteRef {

    @Trace
    public Object invoke(Remote remote, RuntimeMethodDescriptor md, Object args[],
            Method method) throws Throwable {
        try {
            String signature = md.getSignature();
            // Keeps the text before the first parenthesis, so "hello(java.lang.String)" gives
            // "hello". A signature without one makes substring throw, which lands in the catch
            // below.
            String methodName = signature.substring(0, signature.indexOf("("));
            String key = AgentBridge.privateApi.getEjbClassName(md);
            if (key != null && !AgentBridge.privateApi.ignoreEjb(key, methodName)) {
                key = key + "/" + methodName;
                String metricName = MessageFormat.format("ExternalEjb/{0}", key);
                AgentBridge.getAgent().getTracedMethod().setMetricName(new String[]{metricName});
            }
        } catch (Throwable e) {
            // Naming errors are logged at FINER and do not stop the call.
            AgentBridge.getAgent().getLogger().log(Level.FINER, e, "weblogic.rmi.cluster.ClusterableRemoteRef invoke exception");
        }
        return Weaver.callOriginal();
    }
}
