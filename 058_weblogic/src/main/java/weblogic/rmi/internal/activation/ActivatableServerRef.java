/*
 * Entry hook for incoming calls on activatable server references, matching this exact class only.
 * The traced invoke opens a transaction and feeds any request metadata carried by the inbound
 * request to its cross-process state. It then names the transaction after the EJB class and
 * method, or ignores it when no class is found or the pair is ignored. The original invoke runs
 * afterwards even if this bookkeeping throws.
 */
package weblogic.rmi.internal.activation;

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
public class ActivatableServerRef {
    /**
     * Marking the trace as a dispatcher allows it to begin a new transaction for the incoming
     * call.
     */
    @Trace(dispatcher = true)
    public void invoke(RuntimeMethodDescriptor md, InboundRequest inboundRequest, OutboundResponse outboundResponse)
            throws Exception {
        try {
            String signature = md.getSignature();
            // For a signature like "save(int)" this yields "save". A missing parenthesis throws
            // and skips all naming below.
            String methodName = signature.substring(0, signature.indexOf("("));
            String requestMetadata = AgentBridge.privateApi.getRequestMetadata(inboundRequest);
            if (requestMetadata != null) {
                AgentBridge.getAgent().getTransaction().getCrossProcessState().processRequestMetadata(requestMetadata);
            }
            String key = AgentBridge.privateApi.getEjbClassName(md);
            if (key != null && !AgentBridge.privateApi.ignoreEjb(key, methodName)) {
                key = key + "/" + methodName;
                // For key "com.x.OrderBean/save", the transaction is named in category "EJB" at
                // CUSTOM_HIGH priority without override, then converted to a web transaction.
                AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.CUSTOM_HIGH, false, "EJB", new String[]{key});
                AgentBridge.getAgent().getTransaction().convertToWebTransaction();
            } else {
                // Reached when the bean class is null or the agent's ignore rule matches, so the
                // transaction is dropped.
                AgentBridge.getAgent().getTransaction().ignore();
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "weblogic.rmi.internal.activation.ActivatableServerRef invoke exception");
        }
        Weaver.callOriginal();
    }
}
