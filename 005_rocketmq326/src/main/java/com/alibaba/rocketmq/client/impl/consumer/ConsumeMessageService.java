/*
 * Woven into implementations of the consumer's message service so that each submitted batch names
 * the agent transaction and traced method after the message queue's broker name. It also reads
 * cross-process data from the first message's properties and turns the transaction into a web
 * transaction. Any failure here is logged and swallowed, and the original submit logic runs
 * afterwards in every case.
 */
package com.alibaba.rocketmq.client.impl.consumer;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.List;
import java.util.logging.Level;

import rocketmq326.RocketMQMetricUtil;

@Weave(type = MatchType.Interface)
public class ConsumeMessageService {

	@Trace(dispatcher = true)
	public void submitConsumeRequest(List<MessageExt> msgs,
									 ProcessQueue processQueue,
									 MessageQueue messageQueue,
									 boolean dispathToConsume) {
		try {
			if (msgs != null && msgs.size() > 0) {

				// Only the first message's properties are used; the rest of the batch does not
				// affect naming or header processing.
				MessageExt messageExt = msgs.get(0);

				// name transaction
				RocketMQMetricUtil.nameTransaction(messageQueue.getBrokerName());

				// process get message
				RocketMQMetricUtil.processGetMessage(messageQueue.getBrokerName(), messageExt.getProperties(), AgentBridge.getAgent().getTracedMethod());
				
				// Name metric
				RocketMQMetricUtil.nameConsumeMetric(AgentBridge.getAgent().getTracedMethod(), messageQueue.getBrokerName());

				// convert to web transaction
				AgentBridge.getAgent().getTransaction().convertToWebTransaction();
			} else {
				// A null or empty batch marks the transaction as ignored instead of naming it.
				AgentBridge.getAgent().getTransaction().ignore();
			}
		} catch (Throwable e) {
			OneApm.getAgent().getLogger().log(Level.FINE, "ConsumeMessageService submitConsumeRequest:{0}", new Object[]{e});
		}

		Weaver.callOriginal();
	}
}
