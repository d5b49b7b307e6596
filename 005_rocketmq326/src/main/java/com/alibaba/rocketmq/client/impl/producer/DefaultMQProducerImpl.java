/*
 * Wraps the producer's send kernel. Each send gets a produce metric and a transaction name derived
 * from the target queue's broker name, and cross-process headers are written into the outgoing
 * message's properties before the original send runs. Errors in this instrumentation, including a
 * null broker name failing in the naming helpers, are logged at fine level and never stop the
 * send.
 */
package com.alibaba.rocketmq.client.impl.producer;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.CommunicationMode;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

import rocketmq326.OutboundWrapper;
import rocketmq326.RocketMQMetricUtil;

@Weave(type = MatchType.ExactClass)
public class DefaultMQProducerImpl {

	@Trace
	private SendResult sendKernelImpl(final Message msg, final MessageQueue mq,
										final CommunicationMode communicationMode,
										final SendCallback sendCallback,
										final long timeout
	) throws MQClientException, RemotingException, MQBrokerException, InterruptedException {

		try {
			// Name metric
			String metricName = RocketMQMetricUtil.nameProduceMetric(AgentBridge.getAgent().getTracedMethod(), mq.getBrokerName());

			// The wrapper writes straight into msg's property map, so any headers added here
			// become part of the message's own properties.
			AgentBridge.getAgent().getTransaction().getCrossProcessState().processOutboundRequestHeaders(new OutboundWrapper(msg.getProperties()), metricName);

			// name transaction
			RocketMQMetricUtil.nameTransaction(mq.getBrokerName());
		} catch (Throwable e) {
			OneApm.getAgent().getLogger().log(Level.FINE, "DefaultMQProducerImpl sendKernelImpl:{0}", new Object[]{e});
		}

		return (SendResult)Weaver.callOriginal();
	}
}
