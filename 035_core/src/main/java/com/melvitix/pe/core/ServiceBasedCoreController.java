/*
 * Names the current agent transaction for each execute call from cross-process metadata and a
 * transaction id in the context's data map, then runs the controller's own execute body. Naming
 * happens only for a non-null context.
 */
package com.melvitix.pe.core;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public class ServiceBasedCoreController {
	@Trace(dispatcher = true)
	public void execute(Context context) throws PeException {
		try {
			if (context != null) {
				// The data-map key comes from the agent setting "cross_process_key", defaulting to
				// "_oneapmHeader".
				Object metadata = context.getDataMap().get(OneApm.getAgent().getConfig().getValue("cross_process_key", "_oneapmHeader"));
				if (metadata != null) {
					AgentBridge.getAgent().getTransaction().getCrossProcessState().processRequestMetadata(metadata.toString());
				}
				// With a "_TransactionId" of "T01", the name becomes the class name plus "/T01".
				String tranName = this.getClass().getName();
				if (context.getDataMap().get("_TransactionId") != null) {
					tranName += "/" + context.getDataMap().get("_TransactionId");
				}
				OneApm.getAgent().getLogger().log(Level.FINEST, "RouterCsii ServiceBasedCoreController key : {0},{1}", tranName,metadata);
				AgentBridge.getAgent().getTransaction().convertToWebTransaction();
				AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.CUSTOM_HIGH, false, "CSII", tranName);
			}
		} catch (Throwable e) {
			// Any failure is logged at FINE and swallowed, so instrumentation never blocks the
			// real call below.
			AgentBridge.getAgent().getLogger().log(Level.FINE, e, "servercsii-1.0 FCServiceBasedCoreController execute(Context) exception");
		}
		// This is reached in every case, including a null context or a failure above.
		Weaver.callOriginal();
	}
}
