/*
 * Woven into each MessageProducer so every send overload is traced, names the transaction and
 * metric for its destination, and writes outbound headers into the message before the real send.
 */
package javax.jms;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.bw.monitor.transform.jms11.JmsMetricUtil;

import java.util.logging.Level;

@Weave(type = MatchType.Interface)
public abstract class MessageProducer
{
  /**
   * Declared so woven code can call the producer's own getDestination, which the overloads without
   * a destination argument use.
   */
  public abstract Destination getDestination() throws JMSException;

  @Trace
  public void send(Message message) throws JMSException
  {
    record(message, getDestination(), AgentBridge.getAgent().getTracedMethod());
    Weaver.callOriginal();
  }

  @Trace
  public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
  {
    record(message, getDestination(), AgentBridge.getAgent().getTracedMethod());
    Weaver.callOriginal();
  }

  @Trace
  public void send(Destination destination, Message message) throws JMSException
  {
    record(message, destination, AgentBridge.getAgent().getTracedMethod());
    Weaver.callOriginal();

  }

  @Trace
  public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
      throws JMSException
  {
    record(message, destination, AgentBridge.getAgent().getTracedMethod());
    Weaver.callOriginal();
  }

  /**
   * Order matters: the metric name from nameProducerMetric feeds the outbound header step, and
   * this runs before callOriginal so the headers are already in the message when it is sent.
   * Failures are logged at FINE and the send still proceeds.
   */
  private void record(Message message, Destination destination, TracedMethod method)
  {
    try
    {
      JmsMetricUtil.nameProducerTransaction(destination);
      String metricName = JmsMetricUtil.nameProducerMetric(method, destination);
      JmsMetricUtil.processProducerMessage(message, metricName);
    } catch (Throwable e)
    {
      OneApm.getAgent().getLogger().log(Level.FINE, e, "MessageProducer send exception", new Object[0]);
    }
  }
}
