/*
 * Adapts transport request headers to the agent's inbound header interface and always reports them
 * as HTTP headers, turning each header value to a string or null when it is absent.
 */
package com.bw.monitor.transform.esb;

import com.bea.wli.sb.transports.RequestHeaders;
import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.InboundHeaders;

public class InboundWrapper implements InboundHeaders {
	private final RequestHeaders delegate;

	public InboundWrapper(RequestHeaders headers) {
		delegate = headers;
	}

	public String getHeader(String name) {
		Object property = delegate.getHeader(name);
		if (property == null) {
			return null;
		}
		return property.toString();
	}

	public HeaderType getHeaderType() {
		return HeaderType.HTTP;
	}
}
