/*
 * Woven into each MessageListener so every onMessage call starts a dispatcher transaction
 * described by the incoming message before the listener's own code runs.
 */
package javax.jms;

import com.blueware.api.agent.InboundHeaders;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.jms11.InboundWrapper;
import com.bw.monitor.transform.jms11.JmsMetricUtil;

import java.util.logging.Level;

@Weave(type = MatchType.Interface)
public abstract class MessageListener
{
  @Trace(dispatcher = true)
  public void onMessage(Message message)
  {
    try
    {
      if (message != null)
      {
        JmsMetricUtil.nameConsumerMetric(AgentBridge.getAgent().getTracedMethod(), message.getJMSDestination());
        // Unlike the consumer path, an existing transaction name is kept; only an unnamed
        // transaction gets the Consume name.
        if (!OneApm.getAgent().getTransaction().isTransactionNameSet())
        {
          JmsMetricUtil.nameConsumerTransaction(message.getJMSDestination());
        }
        JmsMetricUtil.saveMessageParameters(message);
        InboundHeaders headers = (message == null ? null : new InboundWrapper(message));
        AgentBridge.getAgent().getTransaction().provideHeaders(headers);
        AgentBridge.getAgent().getTransaction().convertToWebTransaction();
      }
    } catch (Throwable e)
    {
      AgentBridge.getAgent().getLogger().log(Level.FINE, e, "MessageListener onMessage(Message) exception",
          new Object[0]);
    }
    // Outside the try, so the listener runs even when recording throws or the message is null.
    Weaver.callOriginal();
  }
}
