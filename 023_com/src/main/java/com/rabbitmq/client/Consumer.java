/*
 * Woven into every Consumer implementation, handleDelivery runs as a dispatcher trace. Before the
 * real method runs, it names the transaction and consume metric after the envelope's routing key
 * and reads the inbound headers.
 */
package com.rabbitmq.client;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.rabbitamqp27.RabbitAMQPMetricUtil;

import java.io.IOException;
import java.util.logging.Level;

@Weave(type = MatchType.Interface)
public abstract class Consumer {

  @Trace(dispatcher = true)
  public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
      byte[] bytes) throws IOException {

    try {
      String queue = envelope.getRoutingKey();
      RabbitAMQPMetricUtil.nameTransaction(queue);
      RabbitAMQPMetricUtil.processGetMessage(queue, properties.getHeaders(), AgentBridge.getAgent()
          .getTracedMethod());
      RabbitAMQPMetricUtil.nameConsumeMetric(AgentBridge.getAgent().getTracedMethod(), queue);
    } catch (Throwable t) {
      AgentBridge.getAgent().getLogger()
          .log(Level.FINE, t, "Consumer handleDelivery(String, Envelope, BasicProperties, byte[]) exception");
    }

    Weaver.callOriginal();

  }

}
