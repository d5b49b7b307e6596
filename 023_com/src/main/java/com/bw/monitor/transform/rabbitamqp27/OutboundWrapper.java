/*
 * Adapts a plain header map to the agent's outbound-header interface, keeping the given map
 * itself, so headers the agent sets are written straight into it.
 */
package com.bw.monitor.transform.rabbitamqp27;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.OutboundHeaders;

import java.util.Map;

// 对外发送消息头的封装
public class OutboundWrapper
    implements OutboundHeaders {

  private final Map<String, Object> delegate;

  public OutboundWrapper(final Map<String, Object> headers) {
    this.delegate = headers;
  }

  @Override
  public void setHeader(String name, String value) {
    delegate.put(name, value);
  }

  @Override
  public HeaderType getHeaderType() {
    // Every wrapped map reports message-level headers.
    return HeaderType.MESSAGE;
  }

}
