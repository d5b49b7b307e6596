/*
 * Turns a RabbitMQ routing key or queue name into metric and transaction names, and passes message
 * headers to the agent's cross-process tracking. Names starting with "amq." count as temporary
 * queues and are left out of the name. Other names are kept, typed as Topic when they contain a
 * dot and as Queue otherwise. The publish, consume and transaction methods share this three-way
 * choice. The send and get methods use the same prefix test to choose the response or the request
 * side of cross-process handling.
 */
package com.bw.monitor.transform.rabbitamqp27;

import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;

public abstract class RabbitAMQPMetricUtil {

  private static final String MESSAGE_BROKER_PUBLISH_NAMED =
      "MessageBroker/RabbitMQ/{0}/Produce/Named/{1}";
  private static final String MESSAGE_BROKER_PUBLISH_TEMP =
      "MessageBroker/RabbitMQ/{0}/Produce/Temp";
  private static final String MESSAGE_BROKER_CONSUME_NAMED =
      "MessageBroker/RabbitMQ/{0}/Consume/Named/{1}";
  private static final String MESSAGE_BROKER_CONSUME_TEMP =
      "MessageBroker/RabbitMQ/{0}/Consume/Temp";
  private static final String MESSAGE_BROKER_TRANSACTION_NAMED_QUEUE =
      "RabbitMQ/{0}/Named/{1}";
  private static final String MESSAGE_BROKER_TRANSACTION_TEMP_QUEUE =
      "RabbitMQ/{0}/Temp";
  private static final String TYPE_TOPIC = "Topic";
  private static final String TYPE_QUEUE = "Queue";
  private static final String TEMP_QUEUE_PREFIX = "amq.";
  private static final String CATEGORY = "Message";

  // 设定消息发送的指标名称
  public static void nameProduceMetric(TracedMethod tracedMethod, String queue) {
    String metricName;
    // The prefix test runs on the raw name, so a null queue throws NullPointerException here
    // before any name is built.
    if (queue.startsWith(TEMP_QUEUE_PREFIX)) {
      metricName = MessageFormat.format(MESSAGE_BROKER_PUBLISH_TEMP, TYPE_QUEUE);
    } else {
      // For example, "orders.new" contains a dot and gives
      // "MessageBroker/RabbitMQ/Topic/Produce/Named/orders.new", while "orders" gives
      // ".../Queue/Produce/Named/orders".
      metricName =
          MessageFormat.format(MESSAGE_BROKER_PUBLISH_NAMED, queue.contains(".") ? TYPE_TOPIC
              : TYPE_QUEUE, queue);
    }
    tracedMethod.setMetricName(metricName);
  }

  public static void nameConsumeMetric(TracedMethod tracedMethod, String queue) {
    String metricName;
    if (queue.startsWith(TEMP_QUEUE_PREFIX)) {
      metricName = MessageFormat.format(MESSAGE_BROKER_CONSUME_TEMP, TYPE_QUEUE);
    } else {
      metricName =
          MessageFormat.format(MESSAGE_BROKER_CONSUME_NAMED, queue.contains(".") ? TYPE_TOPIC
              : TYPE_QUEUE, queue);
    }
    // The chosen name is logged at FINEST, so it only shows when agent logging is that detailed.
    AgentBridge.getAgent().getLogger().log(Level.FINEST, "rabbitmqConsumer : " + metricName);
    tracedMethod.setMetricName(metricName);
  }

  public static void nameTransaction(String queue) {
    String transactionName;
    if (queue.startsWith(TEMP_QUEUE_PREFIX)) {
      // "amq.gen-abc" becomes "RabbitMQ/Queue/Temp". The transaction name carries no
      // "MessageBroker" prefix and no Produce or Consume part, so sends and receives on one name
      // share it.
      transactionName = MessageFormat.format(MESSAGE_BROKER_TRANSACTION_TEMP_QUEUE, TYPE_QUEUE);
    } else {
      transactionName =
          MessageFormat.format(MESSAGE_BROKER_TRANSACTION_NAMED_QUEUE, queue.contains(".") ?
              TYPE_TOPIC : TYPE_QUEUE, queue);
    }
    AgentBridge.getAgent().getTransaction()
        .setTransactionName(TransactionNamePriority.FRAMEWORK, false, CATEGORY, transactionName);
  }

  /**
   * The map is wrapped rather than copied, so outbound headers land in the caller's map. The body
   * is used only for its length.
   */
  public static void processSendMessage(String queue, Map<String, Object> headers, byte[] body) {
    // A send to a temporary queue is treated as a reply and carries response headers with the body
    // size. Any other send carries request headers.
    if (queue.startsWith(TEMP_QUEUE_PREFIX)) {
      AgentBridge.getAgent().getTransaction().getCrossProcessState()
          .processOutboundResponseHeaders(new OutboundWrapper(headers), body.length);
    } else {
      AgentBridge.getAgent().getTransaction().getCrossProcessState()
          .processOutboundRequestHeaders(new OutboundWrapper(headers));
    }
  }

  public static void processGetMessage(String queue, Map<String, Object> headers,
      TracedMethod tracedMethod) {
    // A message read from a temporary queue is handled as a response to this process's own
    // request, with "Unknown" and null passed along with the traced method. Other messages just
    // hand their headers to the transaction.
    if (queue.startsWith(TEMP_QUEUE_PREFIX)) {
      AgentBridge.getAgent().getTransaction().getCrossProcessState()
          .processInboundResponseHeaders(new InboundWrapper(headers), tracedMethod, "Unknown", null, true);
    } else {
      AgentBridge.getAgent().getTransaction().provideHeaders(new InboundWrapper(headers));
    }
  }

}
