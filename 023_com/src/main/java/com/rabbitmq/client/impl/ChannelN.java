/*
 * Woven into the concrete channel's publish and get calls, these methods name produce and consume
 * metrics and transactions after the routing key or queue, and carry cross-process headers on
 * messages. Publishing copies any existing headers into a new map and lets the agent add its own.
 * It then rebuilds the properties around that map before the real send. Getting reads the headers
 * of the message the real call returned.
 */
package com.rabbitmq.client.impl;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.rabbitamqp27.RabbitAMQPMetricUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.MessageProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public class ChannelN {

  @Trace
  public void basicPublish(String exchange, String routingKey, boolean mandatory,
      boolean immediate, AMQP.BasicProperties props, byte[] body) {
    try {
      RabbitAMQPMetricUtil.nameProduceMetric(AgentBridge.getAgent().getTracedMethod(), routingKey);
      // A publish without properties still gets agent headers by starting from the minimal basic
      // properties.
      if (props == null) {
        props = MessageProperties.MINIMAL_BASIC;
      }
      Map<String, Object> headers = new HashMap<String, Object>();
      if (props.getHeaders() != null) {
        headers.putAll(props.getHeaders());
      }
      RabbitAMQPMetricUtil.processSendMessage(routingKey, headers, body);
      RabbitAMQPMetricUtil.nameTransaction(routingKey);
      // The message gets new properties with the copy, so the caller's properties stay as they are.
      props = props.builder().headers(headers).build();
    } catch (Throwable t) {
      AgentBridge.getAgent().getLogger()
          .log(Level.FINE, t, "rabbit-amqp-2.7 ChannelN basicPublish(String, String, boolean, boolean, BasicProperties, byte[]) exception");
    }
    Weaver.callOriginal();
  }

  @Trace
  public GetResponse basicGet(String queue, boolean autoAck) {
    GetResponse response = Weaver.callOriginal();
    try {
      // When the real call returns null, only the consume metric is named. It is named after the
      // queue argument, whereas the headers are read by the message's routing key.
      if (response != null) {
        RabbitAMQPMetricUtil.nameTransaction(queue);
        RabbitAMQPMetricUtil.processGetMessage(response.getEnvelope().getRoutingKey(),
            response.getProps().getHeaders(), AgentBridge.getAgent().getTracedMethod());
      }
      RabbitAMQPMetricUtil.nameConsumeMetric(AgentBridge.getAgent().getTracedMethod(), queue);
    } catch (Throwable t) {
      AgentBridge.getAgent().getLogger().log(Level.FINE, t, "rabbit-amqp-2.7 ChannelN basicPublish(String, boolean) exception");
    }
    return response;
  }


}
