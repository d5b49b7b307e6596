package com.bw.monitor.transform.jms11;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.OutboundHeaders;

import java.util.logging.Level;

import javax.jms.Message;

/**
 * Writes the cross-process headers of a sent message as its string properties.
 */
public class OutboundWrapper implements OutboundHeaders
{
  private final Message delegate;

  public OutboundWrapper(Message delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public void setHeader(String name, String value)
  {
    try
    {
      // A received message's properties are read-only; that failure is logged and the send goes on.
      delegate.setStringProperty(name, value);
    } catch (Exception e)
    {
      // Only the property name is logged, not the value, and nothing is rethrown to the caller.
      OneApm.getAgent().getLogger()
          .log(Level.FINE, e, "Error setting property ({0}) on JMS message.", new Object[] { name });
    }
  }

  /**
   * Both wrappers report MESSAGE, so the agent treats these headers as message properties.
   */
  @Override
  public HeaderType getHeaderType()
  {
    return HeaderType.MESSAGE;
  }
}
