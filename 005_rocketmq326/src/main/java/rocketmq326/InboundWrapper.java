/*
 * Exposes a message's property map as inbound headers of message type, so the agent can read
 * cross-process values stored in it.
 */
package rocketmq326;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.InboundHeaders;

import java.util.Map;

public class InboundWrapper implements InboundHeaders {

	private final Map<String, String> delegate;

	public InboundWrapper(final Map<String, String> headers) {
		this.delegate = headers;
	}

	public String getHeader(String name) {
		String property = this.delegate.get(name);
		return property == null ? null : property;
	}

	public HeaderType getHeaderType() {
		return HeaderType.MESSAGE;
	}
}
