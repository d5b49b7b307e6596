/*
 * Instruments this controller's execute call. Before the body runs, it copies the current
 * transaction's cross-process request metadata into the context, renames the traced metric and
 * logs both at FINEST.
 */
package com.melvitix.pe.core;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public class ServiceBasedCoreController {
	@Trace
	public void execute(Context context) throws PeException {
		try {
			if (context != null) {
				String json = AgentBridge.getAgent().getTransaction().getCrossProcessState().getRequestMetadata();
				// The key falls back to "_oneapmHeader" when cross_process_key is not configured.
				context.setData(OneApm.getAgent().getConfig().getValue("cross_process_key", "_oneapmHeader"),
						json);
				// For this class this gives
				// "ExternalCsii/com.melvitix.pe.core.ServiceBasedCoreController/execute".
				String metricName = "ExternalCsii/" + getClass().getName() + "/execute";
				AgentBridge.getAgent().getTracedMethod().setMetricName(new String[] { metricName });
				OneApm.getAgent().getLogger().log(Level.FINEST, "ClientCsii ServiceBasedCoreController key : {0},{1}",
						new Object[] { metricName, json });
			}
		} catch (Throwable e) {
			// Catching Throwable keeps any monitoring failure from blocking the call below.
			AgentBridge.getAgent().getLogger().log(Level.FINE, e,
					"ServiceBasedCoreController execute(Context) method exception", new Object[0]);
		}
		// Runs in every case, including a null context or a caught failure.
		Weaver.callOriginal();
	}
}
