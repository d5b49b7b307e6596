/*
 * Builds names for JMS send and receive activity and applies them to the current transaction and
 * traced method, and copies message properties and cross-process headers between messages and the
 * agent's transaction. Both naming paths follow one pattern: a broker label from JmsNameUtil,
 * Queue or Topic, the operation, then either Temp or Named plus the destination's name. The
 * Produce and Consume wrappers only fix the operation string. Metric names add a MessageBroker/
 * prefix that transaction names lack, and the producer side returns its metric name for the
 * outbound header step.
 */
package com.bw.monitor.transform.jms11;

import com.blueware.api.agent.OneApm;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

public abstract class JmsMetricUtil
{
  /**
   * Arguments are {0} broker label, {1} Queue or Topic and {2} operation; temporary destinations
   * get no name segment, so all temporary queues with one label and operation share one name.
   */
  private static final String MESSAGE_BROKER_TEMP = "{0}/{1}/{2}/Temp";

  private static final String MESSAGE_BROKER_NAMED = "{0}/{1}/{2}/Named/{3}";

  private static final String METRIC_PREFIX = "MessageBroker/";

  private static final String TRANSACTION_PREFIX = "Message";

  private static final String TYPE_TOPIC = "Topic";

  private static final String TYPE_QUEUE = "Queue";

  private static final String OPERATION_PRODUCE = "Produce";

  private static final String OPERATION_CONSUME = "Consume";

  public static void nameProducerTransaction(Destination destination)
  {
    nameTransaction(destination, OPERATION_PRODUCE);
  }

  public static void nameConsumerTransaction(Destination destination)
  {
    nameTransaction(destination, OPERATION_CONSUME);
  }

  /**
   * The name is set at FRAMEWORK priority under the prefix Message; for a named queue orders, the
   * default label and Produce it becomes JMS/Queue/Produce/Named/orders. A null destination does
   * nothing, and a destination that is neither a Queue nor a Topic, or a failed name lookup,
   * leaves the name null and the transaction untouched.
   */
  public static void nameTransaction(Destination destination, String operation)
  {
    if (destination != null)
    {
      String transactionName = null;
      String jmsName = JmsNameUtil.getJmsname(destination);
      try
      {
        if (destination instanceof Queue)
        {
          Queue queue = (Queue) destination;
          // TemporaryQueue extends Queue, so this inner test splits the Queue branch, and
          // temporary queues never call getQueueName.
          if (queue instanceof TemporaryQueue)
          {
            transactionName = MessageFormat.format(MESSAGE_BROKER_TEMP, jmsName, TYPE_QUEUE, operation);
          } else
          {
            transactionName = MessageFormat
                .format(MESSAGE_BROKER_NAMED, jmsName, TYPE_QUEUE, operation, queue.getQueueName());
          }
        } else if (destination instanceof Topic)
        {
          Topic topic = (Topic) destination;
          if (topic instanceof TemporaryTopic)
          {
            transactionName = MessageFormat.format(MESSAGE_BROKER_TEMP, jmsName, TYPE_TOPIC, operation);
          } else
          {
            transactionName = MessageFormat
                .format(MESSAGE_BROKER_NAMED, jmsName, TYPE_TOPIC, operation, topic.getTopicName());
          }
        }
      } catch (JMSException e)
      {
        // Only getQueueName or getTopicName can throw here; the failure is logged at FINER and the
        // name stays null.
        AgentBridge.getAgent().getLogger()
            .log(Level.FINER, e, "Unable to get the JMS message destination.",
                new Object[] { destination.getClass().getName() });
      }

      if (transactionName != null)
        AgentBridge.getAgent().getTransaction()
            .setTransactionName(TransactionNamePriority.FRAMEWORK, false, TRANSACTION_PREFIX,
                new String[] { transactionName });
    }
  }

  public static String nameProducerMetric(TracedMethod method, Destination destination)
  {
    return nameMetric(method, destination, OPERATION_PRODUCE);
  }

  public static void nameConsumerMetric(TracedMethod method, Destination destination)
  {
    nameMetric(method, destination, OPERATION_CONSUME);
  }

  /**
   * Same naming as nameTransaction with MessageBroker/ in front, e.g.
   * MessageBroker/JMS/Topic/Consume/Temp for a temporary topic. The name is applied to method and
   * returned; null comes back for a null destination, a destination of another type or a failed
   * name lookup. method must be non-null once a name is built.
   */
  public static String nameMetric(TracedMethod method, Destination destination, String operation)
  {

    if (destination != null)
    {
      String metricName = null;
      String jmsName = JmsNameUtil.getJmsname(destination);
      try
      {
        if (destination instanceof Queue)
        {
          Queue queue = (Queue) destination;
          if (queue instanceof TemporaryQueue)
          {
            metricName = MessageFormat.format(METRIC_PREFIX + MESSAGE_BROKER_TEMP, jmsName, TYPE_QUEUE, operation);
          } else
          {
            metricName = MessageFormat
                .format(METRIC_PREFIX + MESSAGE_BROKER_NAMED, jmsName, TYPE_QUEUE, operation, queue.getQueueName());
          }
        } else if (destination instanceof Topic)
        {
          Topic topic = (Topic) destination;
          if (topic instanceof TemporaryTopic)
          {
            metricName = MessageFormat.format(METRIC_PREFIX + MESSAGE_BROKER_TEMP, jmsName, TYPE_TOPIC, operation);
          } else
          {
            metricName = MessageFormat
                .format(METRIC_PREFIX + MESSAGE_BROKER_NAMED, jmsName, TYPE_TOPIC, operation, topic.getTopicName());
          }
        }
      } catch (JMSException e)
      {
        OneApm.getAgent().getLogger()
            .log(Level.FINE, e, "Error setting JMS metric name", new Object[] { destination.getClass().getName() });
      }

      if (metricName != null)
      {
        TracedMethod parentTracedMethod = method.getParentTracedMethod();
        // On a match this method keeps its own metric name, but the name is still returned to the
        // caller.
        if ((parentTracedMethod != null) && (metricName.equals(parentTracedMethod.getMetricName())))
        {
          // parent already carries this metric name; avoid double counting
          return metricName;
        }
        method.setMetricName(new String[] { metricName });
      }
      return metricName;
    }
    return null;
  }

  public static void saveMessageParameters(Message msg)
  {
    AgentBridge.getAgent().getTransaction().saveMessageParameters(getMessageParameters(msg));
  }

  /**
   * Collects each message property as its string form, keyed by property name in enumeration
   * order. No properties gives an empty map, a null value stays null, and if a JMS call fails
   * midway the properties read so far are returned.
   */
  public static Map<String, String> getMessageParameters(Message msg)
  {
    Map result = new LinkedHashMap(1);
    try
    {
      Enumeration parameterEnum = msg.getPropertyNames();
      if ((parameterEnum == null) || (!parameterEnum.hasMoreElements()))
      {
        return Collections.emptyMap();
      }
      String key;
      while (parameterEnum.hasMoreElements())
      {
        key = (String) parameterEnum.nextElement();
        Object val = msg.getObjectProperty(key);
        result.put(key, val == null ? null : val.toString());
      }
    } catch (JMSException e)
    {
      OneApm.getAgent().getLogger().log(Level.FINE, e, "Unable to capture JMS message property", new Object[0]);
    }
    return result;
  }

  /**
   * metricName may be null when no name could be built; the message is wrapped so outbound headers
   * are written into it.
   */
  public static void processProducerMessage(Message message, String metricName)
  {
    AgentBridge.getAgent().getTransaction().getCrossProcessState()
        .processOutboundRequestHeaders(new OutboundWrapper(message), metricName);
  }

  /**
   * A null message is passed on as null headers rather than wrapped.
   */
  public static void processInboundResponseHeaders(Message message, TracedMethod tracer)
  {
    AgentBridge.getAgent().getTransaction().getCrossProcessState()
        .processInboundResponseHeaders((message == null ? null : new InboundWrapper(message)), tracer, "Unknown", null,
            true);
  }
}
