/*
 * Wraps the blocking-consumer delivery path so each delivery from nextDelivery is reported through
 * RabbitAMQPMetricUtil before it reaches the caller. The nested Delivery type is declared only so
 * the woven code can call its getters, whose bodies come from the matched class through
 * Weaver.callOriginal.
 */
package com.rabbitmq.client;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.rabbitamqp27.RabbitAMQPMetricUtil;

import java.util.logging.Level;

@Weave(type = MatchType.BaseClass)
public abstract class QueueingConsumer {
	@Weave
	public static class Delivery
	{

	  public AMQP.BasicProperties getProperties() {
		  return Weaver.callOriginal();
	  }


	  public Envelope getEnvelope() {
		  return Weaver.callOriginal();
	  }

	}

    /**
     * Gets the delivery from the original method first, then reads its envelope routing key and
     * property headers; the delivery is returned unchanged.
     */
    @Trace
    public Delivery nextDelivery(){
        Delivery delivery = Weaver.callOriginal();

        Envelope envelope = delivery.getEnvelope();
        AMQP.BasicProperties props = delivery.getProperties();

        // These three lines log the delivery, envelope and properties at FINEST level only.
        AgentBridge.getAgent().getLogger().log(Level.FINEST, "wmjQueueingConsumer1 "+delivery);
        AgentBridge.getAgent().getLogger().log(Level.FINEST, "wmjQueueingConsumer2 "+envelope);
        AgentBridge.getAgent().getLogger().log(Level.FINEST, "wmjQueueingConsumer3 "+props);

        // The routing key, not a queue name, is the value passed to all three metric calls here.
        RabbitAMQPMetricUtil.processGetMessage(envelope.getRoutingKey(), props.getHeaders(), AgentBridge.getAgent().getTracedMethod());
        RabbitAMQPMetricUtil.nameConsumeMetric(AgentBridge.getAgent().getTracedMethod(), envelope.getRoutingKey());
        RabbitAMQPMetricUtil.nameTransaction(envelope.getRoutingKey());

        return delivery;
    }
}
