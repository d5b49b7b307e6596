package org.dralarix;

import bw.monitor.transform.dralarix.DralarixUtil;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.lang.reflect.Method;
import java.util.logging.Level;

@Weave
class DRALARIX_InvocationHandler {
	/**
	 * Names the traced metric by the DRALARIX prefix plus the declaring class and method name of
	 * each proxied call.
	 */
	@Trace
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
			// Errors here are only logged, so a failed naming never blocks the call itself.
			if(method != null){
				AgentBridge.getAgent().getTracedMethod().setMetricName(DralarixUtil.DRALARIX_METRIC_NAME,method.getDeclaringClass().getName(),method.getName());
			}
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, e, "DRALARIX_Client set metric name of invoke service exception");
		}
		return Weaver.callOriginal();
	}
}
