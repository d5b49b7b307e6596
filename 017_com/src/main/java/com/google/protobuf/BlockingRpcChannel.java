/*
 * Wraps each blocking RPC call on a BlockingRpcChannel subclass so it is recorded as a web
 * transaction named after the request class and RPC method, with a "send" metric, before the
 * original call runs and its response is returned.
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
public class BlockingRpcChannel {

	@Trace
    public Message callBlockingMethod(Descriptors.MethodDescriptor method,
                                      RpcController controller,
                                      Message request,
                                      Message responsePrototype)
            throws ServiceException {
		// Any failure here, including a null request or method descriptor, is logged at FINER and
		// swallowed, so the RPC still reaches callOriginal.
		try {
			AgentBridge.getAgent().getTransaction().convertToWebTransaction();
			ProtobufUtil.nameRpcTransactionName(request.getClass().getName(), method.getName(), TransactionNamePriority.FRAMEWORK_HIGH);
			ProtobufUtil.nameRpcMetricName(AgentBridge.getAgent().getTracedMethod(), request.getClass().getName(), method.getName(), ProtobufUtil.SEND);
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, e, "BlockingRpcChannel callMethod exception");
		}
        return Weaver.callOriginal();
    }
}
