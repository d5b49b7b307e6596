/*
 * Tags a JSON-driven execute call for monitoring by naming the transaction and traced metric after
 * the request's service and method and attaching request parameters, then runs the woven method's
 * body; tagging failures are only logged.
 */
package com.ai.ecpcore.control;

import com.ai.frame.bean.InputObject;
import com.ai.frame.util.JsonUtil;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.Map;
import java.util.logging.Level;

@Weave
public class ControlServiceImpl {

	@Trace(dispatcher=true)
	public String execute(String jsonString) {
		try {
			InputObject inputObject = JsonUtil.json2InputObject(jsonString);
			if (inputObject != null) {
				if (null != inputObject.getService() && null != inputObject.getMethod() && !inputObject.getService().trim().equals("") && !inputObject.getMethod().trim().equals("")) {
					AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.CUSTOM_LOW, false, "Ecpcore", inputObject.getService(), inputObject.getMethod());

					Map<String, String> params = inputObject.getParams();
					if (params != null) {
						for (Map.Entry<String, String> entry : params.entrySet()) {
							// Keys get a "request." prefix, so "id" becomes "request.id".
							OneApm.addCustomParameter("request." + entry.getKey(), entry.getValue());
						}
					}
				}
				AgentBridge.getAgent().getTracedMethod().setMetricName("Java", inputObject.getService(), inputObject.getMethod());
			}
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, e, "ControlServiceImpl execute exception, json: " + jsonString);
		}
		// Outside the try, so exceptions from the woven body still propagate.
		return Weaver.callOriginal();
	}

}
