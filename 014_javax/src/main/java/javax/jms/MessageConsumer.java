/*
 * Woven into each MessageConsumer implementation so every receive variant starts a dispatcher
 * transaction, runs the real receive, and then names and links that transaction from the received
 * message.
 */
package javax.jms;

import com.blueware.api.agent.InboundHeaders;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.bw.monitor.transform.jms11.InboundWrapper;
import com.bw.monitor.transform.jms11.JmsMetricUtil;

import java.util.logging.Level;

@Weave(type = MatchType.Interface)
public abstract class MessageConsumer
{
  @Trace(dispatcher = true)
  public Message receive() throws JMSException
  {
    // The original call runs first because the message, and so its destination, exists only
    // afterwards; an exception from it propagates and record is skipped.
    Message message = Weaver.callOriginal();
    record(AgentBridge.getAgent().getTracedMethod(), message);
    return message;
  }

  @Trace(dispatcher = true)
  public Message receive(long timeout) throws JMSException
  {
    Message message = Weaver.callOriginal();
    record(AgentBridge.getAgent().getTracedMethod(), message);
    return message;
  }

  @Trace(dispatcher = true)
  public Message receiveNoWait() throws JMSException
  {
    Message message = Weaver.callOriginal();
    record(AgentBridge.getAgent().getTracedMethod(), message);
    return message;
  }

  /**
   * A null message, as from a timed-out or empty receive, marks the transaction ignored. Otherwise
   * the transaction is named, inbound headers are applied to method, the metric is named, and the
   * transaction gets the headers and becomes a web transaction. Any Throwable is logged at FINE so
   * recording never fails the receive.
   */
  private void record(TracedMethod method, Message message)
  {
    try
    {
      if (message != null)
      {
        JmsMetricUtil.nameConsumerTransaction(message.getJMSDestination());
        JmsMetricUtil.processInboundResponseHeaders(message, method);
        JmsMetricUtil.nameConsumerMetric(method, message.getJMSDestination());
        InboundHeaders headers = (message == null ? null : new InboundWrapper(message));
        AgentBridge.getAgent().getTransaction().provideHeaders(headers);
        AgentBridge.getAgent().getTransaction().convertToWebTransaction();
      } else
      {
        AgentBridge.getAgent().getTransaction().ignore();
      }
    } catch (Throwable e)
    {
      AgentBridge.getAgent().getLogger().log(Level.FINE, e, "MessageConsumer receive exception", new Object[0]);
    }
  }
}
