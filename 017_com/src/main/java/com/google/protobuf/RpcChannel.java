/*
 * Instruments asynchronous RpcChannel.callMethod the same way as the blocking channel. The call
 * becomes a web transaction named from the request class and method, with a metric such as
 * "Protobuf/a.B/get/send".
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
public abstract class RpcChannel {
	
	@Trace
	public void callMethod(Descriptors.MethodDescriptor method,
            RpcController controller,
            Message request,
            Message responsePrototype,
            RpcCallback<Message> done) {
		// Naming failures, such as a null request, are logged at FINER and swallowed, so the
		// original call still runs.
		try {
			AgentBridge.getAgent().getTransaction().convertToWebTransaction();
			ProtobufUtil.nameRpcTransactionName(request.getClass().getName(), method.getName(), TransactionNamePriority.FRAMEWORK_HIGH);
			ProtobufUtil.nameRpcMetricName(AgentBridge.getAgent().getTracedMethod(), request.getClass().getName(), method.getName(), ProtobufUtil.SEND);
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, e, "RpcChannel callMethod exception");
		}
		
		// The response arrives later through done, whose run is instrumented separately as a
		// "receive".
		Weaver.callOriginal();
	}
}
