/*
 * Names TongLQ put and get calls as agent transactions and metrics, and carries tracing headers on
 * the message itself. recordPutMessage and recordGetMessage are the entry points. Each names the
 * transaction, then names the traced method's metric, then passes the message to the agent's
 * cross-process state through OutboundWrapper or InboundWrapper. Transaction and metric names
 * share the pattern TongLQ/Queue/<operation>/Named/<queue>. The queue comes from the options'
 * queue name, and producer calls fall back to a default queue chosen by the operate type when that
 * name is null or empty.
 */
package com.bw.monitor.transform.tonglinkq81;

import com.blueware.api.agent.InboundHeaders;
import com.blueware.api.agent.OneApm;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.bridge.TransactionNamePriority;
import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;

import java.text.MessageFormat;
import java.util.Set;
import java.util.logging.Level;

/**
 * TongLQ 消息的事务与度量命名工具类
 */
public class TongLqMetricUtil {

    private static final String MESSAGE_BROKER_TEMP = "{0}/{1}/{2}/Temp";
    private static final String MESSAGE_BROKER_NAMED = "{0}/{1}/{2}/Named/{3}";
    private static final String METRIC_PREFIX = "MessageBroker/";
    private static final String TRANSACTION_PREFIX = "Message";

    private static final String TYPE_TOPIC = "Topic";
    private static final String TYPE_QUEUE = "Queue";
    private static final String OPERATION_PRODUCE = "Produce";
    private static final String OPERATION_CONSUME = "Consume";
    private static final String NAME = "TongLQ";
    private static final String TEMP_TOPIC_PRE_NAME = "TlqTempTopic";

    //Reference: TlqMsgOpt
    //消息同步发送的缺省接收目的地
    private static final String DEFAULT_PUB_QUEUE_NAME = "TLQ.SYS.BROKER.SYN";
    //订阅请求收到的确认消息的缺省接收目的地
    private static final String DEFAULT_SUB_REQ_QUEUE_NAME = "TLQ.SYS.BROKER.SUBREQ";
    //订阅成功时，缺省的订阅消息收取队列
    private static final String DEFAULT_SUB_QUEUE_NAME = "TLQ.SYS.BROKER.SUB";
    //没有目的地的缺省队列名
    private static final String DEFAULT_QUEUE_SYSTEM_NAME = "SystemDefault";

    /**
     * Static and so shared by all threads, which is why it is a concurrent set; it is changed
     * through addTempQueue and removeTempQueue.
     */
    private static final Set<String> tempQueues = new ConcurrentHashSet<String>();

    /**
     * 收集发送消息的相关信息.
     */
    public static void recordPutMessage(TracedMethod tracedMethod, TlqMessage tlqMessage, TlqMsgOpt tlqMsgOpt) {
        // Order matters: the metric name computed second is what processOutboundMessage writes
        // into the outgoing headers. Any exception, such as one from a null traced method, is
        // logged at FINER and swallowed.
        try {
            nameProducerTransaction(tlqMessage, tlqMsgOpt);
            String fullMetricName = nameProducerMetric(tracedMethod, tlqMessage, tlqMsgOpt);
            processOutboundMessage(tlqMessage, fullMetricName);
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINER, e, "TlqQCU send exception");
        }
    }

    /**
     * 收集接收消息的相关信息.
     */
    public static void recordGetMessage(TracedMethod tracedMethod, TlqMessage tlqMessage, TlqMsgOpt tlqMsgOpt) {
        try {
            // With no message there is nothing to name or read headers from, so the current
            // transaction is ignored instead of recorded.
            if (tlqMessage != null) {
                nameConsumerTransaction(tlqMessage, tlqMsgOpt);
                processInboundResponseHeaders(tlqMessage, tracedMethod);
                nameConsumerMetric(tracedMethod, tlqMessage, tlqMsgOpt);

                InboundHeaders inboundHeaders = tlqMessage == null ? null : new InboundWrapper(tlqMessage);
                // The message's headers are handed to the transaction, and only then is the
                // transaction marked as a web transaction.
                AgentBridge.getAgent().getTransaction().provideHeaders(inboundHeaders);

                AgentBridge.getAgent().getTransaction().convertToWebTransaction();
            } else {
                AgentBridge.getAgent().getTransaction().ignore();
            }
        } catch (Exception e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "TlqQCU receive exception");
        }
    }

    /**
     * 生成发送事务名称.
     */
    public static void nameProducerTransaction(TlqMessage tlqMessage, TlqMsgOpt tlqMsgOpt) {
        nameTransaction(tlqMessage, tlqMsgOpt, OPERATION_PRODUCE);
    }

    /**
     * 生成接收事务名称.
     */
    public static void nameConsumerTransaction(TlqMessage tlqMessage, TlqMsgOpt tlqMsgOpt) {
        nameTransaction(tlqMessage, tlqMsgOpt, OPERATION_CONSUME);
    }

    /**
     * Treats null and the empty string alike; a name made only of spaces counts as present.
     */
    private static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }

    /**
     * 生成事务名称.
     */
    public static void nameTransaction(TlqMessage tlqMessage, TlqMsgOpt tlqMsgOpt, String operation) {
        // Stays null if anything below throws, for example on a null tlqMsgOpt, and then no
        // transaction name is set at all.
        String transactionName = null;
        try {
            String typeStr = TYPE_QUEUE;
            String dynamicQueueName = tlqMsgOpt.QueName;
            // Only producers get a fallback queue. On consume, the options' queue name is used as
            // given, and MessageFormat writes a null one as the text null.
            if (operation.equals(OPERATION_PRODUCE)) {
                if (isEmpty(dynamicQueueName)) {
                    // Example: an empty QueName with OperateType 3 gives
                    // TongLQ/Queue/Produce/Named/TLQ.SYS.BROKER.SYN. Operate types not listed here
                    // fall through to SystemDefault.
                    if (tlqMsgOpt.OperateType == 3 || tlqMsgOpt.OperateType == 4) {
                        //同步发布消息
                        dynamicQueueName = DEFAULT_PUB_QUEUE_NAME;
                    } else if (tlqMsgOpt.OperateType == 5 || tlqMsgOpt.OperateType == 6) {
                        //订阅或取消订阅
                        dynamicQueueName = DEFAULT_SUB_REQ_QUEUE_NAME;
                    } else if (tlqMsgOpt.OperateType == 0) {
                        //发布消息
                        dynamicQueueName = DEFAULT_SUB_QUEUE_NAME;
                    } else {
                        dynamicQueueName = DEFAULT_QUEUE_SYSTEM_NAME;
                    }
                }
                transactionName = MessageFormat.format(MESSAGE_BROKER_NAMED, NAME, typeStr, OPERATION_PRODUCE, dynamicQueueName);
            } else {
                transactionName = MessageFormat.format(MESSAGE_BROKER_NAMED, NAME, typeStr, OPERATION_CONSUME, dynamicQueueName);
            }
        } catch (Exception e) {
            AgentBridge.getAgent().getLogger().log(Level.FINER, e, "Unable to get the TongLQ message destination.");
        }
        if (transactionName != null) {
            // The name goes in with FRAMEWORK priority and the Message prefix, and the false flag
            // is passed to the agent unchanged.
            AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.FRAMEWORK, false, TRANSACTION_PREFIX, transactionName);
        }
    }

    /**
     * 生成发送度量名称.
     */
    public static String nameProducerMetric(TracedMethod tracedMethod, TlqMessage tlqMessage, TlqMsgOpt tlqMsgOpt) {
        return nameMetric(tracedMethod, tlqMessage, tlqMsgOpt, OPERATION_PRODUCE);
    }

    /**
     * 生成接收度量名称.
     */
    public static void nameConsumerMetric(TracedMethod tracedMethod, TlqMessage tlqMessage, TlqMsgOpt tlqMsgOpt) {
        nameMetric(tracedMethod, tlqMessage, tlqMsgOpt, OPERATION_CONSUME);
    }

    /**
     * 生成度量名称.
     */
    public static String nameMetric(TracedMethod tracedMethod, TlqMessage tlqMessage, TlqMsgOpt tlqMsgOpt, String operation) {
        // Returns null without touching the traced method when there is no message.
        if (tlqMessage == null) {
            return null;
        }
        String metricName = null;
        try {
            String typeStr = TYPE_QUEUE;
            // These fallback rules match nameTransaction's, so a transaction and its metric name
            // the same queue.
            String dynamicQueueName = tlqMsgOpt.QueName;
            if (operation.equals(OPERATION_PRODUCE)) {
                if (isEmpty(dynamicQueueName)) {
                    if (tlqMsgOpt.OperateType == 3 || tlqMsgOpt.OperateType == 4) {
                        //同步发布消息
                        dynamicQueueName = DEFAULT_PUB_QUEUE_NAME;
                    } else if (tlqMsgOpt.OperateType == 5 || tlqMsgOpt.OperateType == 6) {
                        //订阅或取消订阅
                        dynamicQueueName = DEFAULT_SUB_REQ_QUEUE_NAME;
                    } else if (tlqMsgOpt.OperateType == 0) {
                        //发布消息
                        dynamicQueueName = DEFAULT_SUB_QUEUE_NAME;
                    } else {
                        dynamicQueueName = DEFAULT_QUEUE_SYSTEM_NAME;
                    }
                }
            }
            // Consumers format the raw queue name here, and that is the only difference from the
            // producer path.
            metricName = MessageFormat.format(MESSAGE_BROKER_NAMED, NAME, typeStr, operation, dynamicQueueName);
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINE, e, "Error setting TongLinkQ metric name");
        }
        // Example: the producer name above becomes
        // MessageBroker/TongLQ/Queue/Produce/Named/TLQ.SYS.BROKER.SYN.
        if (metricName != null) { //setMetricName
            String fullMetricName = METRIC_PREFIX + metricName;
            TracedMethod parentTracedMethod = tracedMethod.getParentTracedMethod();
            // Renaming is skipped when the direct parent traced method already carries the same
            // full name, so a method and its parent are not given the same metric name.
            if (parentTracedMethod == null || !fullMetricName.equals(parentTracedMethod.getMetricName())) {
                tracedMethod.setMetricName(fullMetricName);
            }
            // Returned even when the name was not set on this method, because the producer path
            // still needs it for the outbound headers.
            return fullMetricName;
        }
        return null;
    }

    public static void processOutboundMessage(TlqMessage tlqMessage, String fullMetricName) {
        // Writes the agent's cross-process headers onto the message through OutboundWrapper,
        // labelled with the metric name; a null name is passed on unchanged.
        AgentBridge.getAgent().getTransaction().getCrossProcessState().processOutboundRequestHeaders(new OutboundWrapper(tlqMessage), fullMetricName);
    }

    public static void processInboundResponseHeaders(TlqMessage tlqMessage, TracedMethod tracedMethod) {
        // Reads the sender's cross-process headers from a received message through InboundWrapper;
        // the fixed Unknown, null and true arguments go to the agent unchanged.
        AgentBridge.getAgent().getTransaction().getCrossProcessState().processInboundResponseHeaders(tlqMessage == null ? null : new InboundWrapper(tlqMessage),
                tracedMethod, "Unknown", null, true);
    }

    /**
     * As in any set, a duplicate name is kept only once, and removing an absent name does nothing.
     */
    public static void addTempQueue(String queueName) {
        tempQueues.add(queueName);
    }

    public static void removeTempQueue(String queueName) {
        tempQueues.remove(queueName);
    }

}
