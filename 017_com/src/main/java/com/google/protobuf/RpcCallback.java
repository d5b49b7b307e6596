/*
 * Treats each RpcCallback.run that receives a protobuf Message as a dispatcher-started web
 * transaction named after the message class, gives its metric a "receive" suffix, then runs the
 * original callback.
 */
package com.google.protobuf;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;
import com.bw.monitor.transform.protobuf.ProtobufUtil;

import java.util.logging.Level;

@Weave(type = MatchType.BaseClass)
public abstract class RpcCallback<ParameterType> {
	  
	@Trace(dispatcher = true)
	public void run(ParameterType parameter) {
		try {
			// Parameters that are not a Message, including null, skip naming but still reach the
			// original callback.
			if (parameter instanceof Message) {
				AgentBridge.getAgent().getTransaction().convertToWebTransaction();
				ProtobufUtil.nameRpcTransactionName(parameter.getClass().getName(), null, TransactionNamePriority.FRAMEWORK_HIGH);
				ProtobufUtil.nameRpcMetricName(AgentBridge.getAgent().getTracedMethod(), parameter.getClass().getName(), null, ProtobufUtil.RECEIVE);
			}
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, e, "RpcCallback run exception");
		}
		
		Weaver.callOriginal();
	}
}
