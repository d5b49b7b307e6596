/*
 * Lets the agent write outbound headers of message type directly into a supplied property map,
 * changing that map in place.
 */
package rocketmq326;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.OutboundHeaders;

import java.util.Map;

public class OutboundWrapper implements OutboundHeaders {

	private final Map<String, String> delegate;

	public OutboundWrapper(Map<String, String> headers) {
		this.delegate = headers;
	}

	public void setHeader(String name, String value) {
		this.delegate.put(name, value);
	}

	public HeaderType getHeaderType() {
		return HeaderType.MESSAGE;
	}
}
