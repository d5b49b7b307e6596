/*
 * Reads cross-process headers from a JMS message's string properties, treating a property that
 * cannot be read as absent.
 */
package com.bw.monitor.transform.jms11;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.InboundHeaders;
import com.blueware.api.agent.OneApm;

import java.util.logging.Level;

import javax.jms.Message;

/**
 * Reads the cross-process headers of a received message from its string properties.
 */
public class InboundWrapper implements InboundHeaders
{
  private final Message delegate;

  public InboundWrapper(Message delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public String getHeader(String name)
  {
    try
    {
      // getStringProperty gives null for a missing property.
      return delegate.getStringProperty(name);
    } catch (Exception e)
    {
      // Failures are logged at FINE and fall through to null.
      OneApm.getAgent().getLogger()
          .log(Level.FINE, e, "Error getting property ({0}) from JMS message.", new Object[] { name });
    }
    return null;
  }

  @Override
  public HeaderType getHeaderType()
  {
    return HeaderType.MESSAGE;
  }
}
