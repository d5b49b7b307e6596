/*
 * Server-side entry hook for incoming remote calls. Each invoke begins a transaction and links it
 * to the caller through request metadata read from the inbound request. It then either names the
 * transaction after the EJB class and method or ignores it. All of this happens before the
 * original dispatch, so the name is in place while the bean runs. Errors here are logged at FINE
 * and swallowed.
 */
package weblogic.rmi.internal;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.logging.Level;

import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.OutboundResponse;

@Weave(type = MatchType.ExactClass)
public class BasicServerRef {

    /**
     * The dispatcher flag lets this traced call start a transaction rather than only join one.
     */
    @Trace(dispatcher = true)
    public void invoke(RuntimeMethodDescriptor md, InboundRequest inboundRequest, OutboundResponse outboundResponse)
            throws Exception {
        try {
            String signature = md.getSignature();
            String methodName = signature.substring(0, signature.indexOf("("));
            String requestMetadata = AgentBridge.privateApi.getRequestMetadata(inboundRequest);
            // With no metadata, the transaction is not linked to any caller.
            if (requestMetadata != null) {
                AgentBridge.getAgent().getTransaction().getCrossProcessState().processRequestMetadata(requestMetadata);
            }
            String key = AgentBridge.privateApi.getEjbClassName(md);
            if (key != null && !AgentBridge.privateApi.ignoreEjb(key, methodName)) {
                key = key + "/" + methodName;
                // Uses CUSTOM_HIGH priority without override, category "EJB", and the single part
                // such as "com.x.FooBean/hello". The transaction is then reported as a web
                // transaction.
                AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.CUSTOM_HIGH, false, "EJB", new String[]{key});
                AgentBridge.getAgent().getTransaction().convertToWebTransaction();
            } else {
                // An unknown bean class or an ignored bean and method pair discards the whole
                // transaction.
                AgentBridge.getAgent().getTransaction().ignore();
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "weblogic.rmi.internal.BasicServerRef invoke exception");
        }
        Weaver.callOriginal();
    }
}
