/*
 * Woven into QueueingConsumer and its subclasses, nextDelivery lets the real call return first. It
 * then uses the delivery's routing key and headers to read cross-process headers, name the consume
 * metric and name the transaction.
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

  @Trace
  public Delivery nextDelivery() {
    // The real call runs first because the envelope and headers exist only once a delivery has
    // been taken.
    Delivery delivery = Weaver.callOriginal();
    try {
      Envelope envelope = delivery.getEnvelope();
      AMQP.BasicProperties props = delivery.getProperties();
      RabbitAMQPMetricUtil.processGetMessage(envelope.getRoutingKey(), props.getHeaders(),
          AgentBridge.getAgent().getTracedMethod());
      RabbitAMQPMetricUtil.nameConsumeMetric(AgentBridge.getAgent().getTracedMethod(),
          envelope.getRoutingKey());
      RabbitAMQPMetricUtil.nameTransaction(envelope.getRoutingKey());
    } catch (Throwable t) {
      AgentBridge.getAgent().getLogger().log(Level.FINE, t, "rabbit-amqp-2.7 QueueingConsumer nextDelivery() exception");
    }
    return delivery;
  }


  /**
   * The nested Delivery is mirrored so the woven code can call its getters, and each body forwards
   * to the real method.
   */
  @Weave
  public static class Delivery {
    public AMQP.BasicProperties getProperties() {
      return Weaver.callOriginal();
    }

    public Envelope getEnvelope() {
      return Weaver.callOriginal();
    }
  }

}
