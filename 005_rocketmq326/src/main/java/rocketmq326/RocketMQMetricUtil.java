/*
 * Builds metric and transaction names from a broker or queue name and hands inbound header maps to
 * the agent. Every naming method applies the same rule: a name starting with "amq." gets a
 * temporary form that leaves the name out, a name containing a dot is labelled Topic, and anything
 * else is labelled Queue.
 */
package rocketmq326;

import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.text.MessageFormat;
import java.util.Map;

public class RocketMQMetricUtil {
	private static final String MESSAGE_BROKER_PUBLISH_NAMED = "MessageBroker/RocketMQ/{0}/Produce/Named/{1}";
	private static final String MESSAGE_BROKER_PUBLISH_TEMP = "MessageBroker/RocketMQ/{0}/Produce/Temp";
	private static final String MESSAGE_BROKER_CONSUME_NAMED = "MessageBroker/RocketMQ/{0}/Consume/Named/{1}";
	private static final String MESSAGE_BROKER_CONSUME_TEMP = "MessageBroker/RocketMQ/{0}/Consume/Temp";
	private static final String MESSAGE_BROKER_TRANSACTION_NAMED_QUEUE = "RocketMQ/{0}/Named/{1}";
	private static final String MESSAGE_BROKER_TRANSACTION_TEMP_QUEUE = "RocketMQ/{0}/Temp";
	private static final String TYPE_TOPIC = "Topic";
	private static final String TYPE_QUEUE = "Queue";
	private static final String TEMP_QUEUE_PREFIX = "amq.";
	private static final String CATEGORY = "Message";

	/**
	 * Sets the name on the traced method and also returns it so the caller can reuse it. For
	 * example, "broker-a" gives MessageBroker/RocketMQ/Queue/Produce/Named/broker-a, and "a.b"
	 * gives MessageBroker/RocketMQ/Topic/Produce/Named/a.b.
	 */
	public static String nameProduceMetric(TracedMethod method, String queue) {

		String metricName;
		if (queue.startsWith(TEMP_QUEUE_PREFIX)) {
			metricName = MessageFormat.format(MESSAGE_BROKER_PUBLISH_TEMP, TYPE_QUEUE);
		} else {
			metricName = MessageFormat.format(MESSAGE_BROKER_PUBLISH_NAMED, queue.contains(".") ? TYPE_TOPIC : TYPE_QUEUE, queue);
		}

		method.setMetricName(new String[]{metricName});
		return metricName;
	}

	public static void nameConsumeMetric(TracedMethod method, String queue) {
		String metricName;
		if (queue.startsWith(TEMP_QUEUE_PREFIX)) {
			metricName = MessageFormat.format(MESSAGE_BROKER_CONSUME_TEMP, TYPE_QUEUE);
		} else {
			metricName = MessageFormat.format(MESSAGE_BROKER_CONSUME_NAMED, queue.contains(".") ? TYPE_TOPIC : TYPE_QUEUE, queue);
		}


		method.setMetricName(new String[]{metricName});
	}

	/**
	 * Sets the transaction name at framework priority under the Message category. For example,
	 * "broker-a" becomes RocketMQ/Queue/Named/broker-a.
	 */
	public static void nameTransaction(String queue) {
		String transactionName;
		if (queue.startsWith(TEMP_QUEUE_PREFIX)) {
			transactionName = MessageFormat.format(MESSAGE_BROKER_TRANSACTION_TEMP_QUEUE, TYPE_QUEUE);
		} else {
			transactionName = MessageFormat.format(MESSAGE_BROKER_TRANSACTION_NAMED_QUEUE, queue.contains(".") ? TYPE_TOPIC : TYPE_QUEUE, queue);
		}

		AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.FRAMEWORK, false, CATEGORY, new String[]{transactionName});
	}

	/**
	 * Headers for "amq."-prefixed names are processed as inbound response headers tied to the
	 * given method, while all other names only provide the headers to the current transaction.
	 */
	public static void processGetMessage(String queue, Map<String, String> headers, TracedMethod method) {
		if (queue.startsWith(TEMP_QUEUE_PREFIX)) {
			AgentBridge.getAgent().getTransaction().getCrossProcessState().processInboundResponseHeaders(new InboundWrapper(headers), method, "Unknown", null, true);
		} else {
			AgentBridge.getAgent().getTransaction().provideHeaders(new InboundWrapper(headers));
		}
	}
 }
