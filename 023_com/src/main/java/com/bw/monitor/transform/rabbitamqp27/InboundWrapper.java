package com.bw.monitor.transform.rabbitamqp27;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.InboundHeaders;

import java.util.Map;

// 接收消息头的封装
public class InboundWrapper
    implements InboundHeaders {

  private final Map<String, Object> delegate;

  public InboundWrapper(final Map<String, Object> headers) {
    // The map is held as given, not copied, and may be null. getHeader treats a null map as having
    // no headers.
    this.delegate = headers;
  }

  /**
   * Returns null for an absent header or a message without headers (a null map). Received values
   * are the library's long strings, so they are read with toString().
   */
  @Override
  public String getHeader(String name) {
    Object property = delegate == null ? null : delegate.get(name);
    return property == null ? null : property.toString();
  }

  @Override
  public HeaderType getHeaderType() {
    return HeaderType.MESSAGE;
  }

}
