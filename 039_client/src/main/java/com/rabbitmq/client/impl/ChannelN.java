/*
 * Weaves the exact ChannelN class to pass message details to RabbitAMQPMetricUtil for publishes
 * and polled gets, while the original methods still do the channel work.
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

@Weave(type = MatchType.ExactClass)
public class ChannelN  {

    @Trace
    public void basicPublish(String exchange, String routingKey, boolean mandatory, boolean immediate, AMQP.BasicProperties props, byte[] body) {

        RabbitAMQPMetricUtil.nameProduceMetric(AgentBridge.getAgent().getTracedMethod(), routingKey);
		// With no properties, the minimal basic set is used so getHeaders and builder below have
		// an object to work on.
		if(props == null) {
			props = MessageProperties.MINIMAL_BASIC;
		}
		// A fresh mutable map is always given to processSendMessage, even when the message had no
		// headers.
		HashMap<String, Object> headers = new HashMap<String, Object>();
		if (props.getHeaders()!=null) {
			headers.putAll(props.getHeaders());
		}
        RabbitAMQPMetricUtil.processSendMessage(routingKey, headers, body);
        RabbitAMQPMetricUtil.nameTransaction(routingKey);
        // Props are rebuilt around that map before the original body runs through callOriginal.
        props = props.builder().headers(headers).build();


        Weaver.callOriginal();
    }

    @Trace
    public GetResponse basicGet(String queue, boolean autoAck) {
        // In the RabbitMQ client, basicGet gives null when the queue has no message, so header
        // reading is skipped then.
        GetResponse getResponse = Weaver.callOriginal();

        //获取消费者信息
        if (getResponse!=null) {
        	RabbitAMQPMetricUtil.nameTransaction(queue);
        	RabbitAMQPMetricUtil.processGetMessage(getResponse.getEnvelope().getRoutingKey(),
                    getResponse.getProps().getHeaders(), AgentBridge.getAgent().getTracedMethod());
        }

        // This runs even for an empty get, naming the metric by queue rather than routing key.
        RabbitAMQPMetricUtil.nameConsumeMetric(AgentBridge.getAgent().getTracedMethod(), queue);

        return getResponse;
    }
}
