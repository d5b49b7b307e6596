package bw.monitor.transform.dralarix;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.InboundHeaders;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Adapts a DRALARIX response header map to the agent's inbound header interface so cross-process
 * response data can be read from it.
 */
public class InboundWrapper implements InboundHeaders {
	private Map<String, String> response;

	public InboundWrapper(Map<String, String> responseHeader) {
		this.response = responseHeader;
	}

	public HeaderType getHeaderType() {
		return HeaderType.HTTP;
	}

	public String getHeader(String key) {
		if (response != null && key != null) {
			// Keys are lowercased before lookup, so the map must hold lowercase keys.
			key = key.toLowerCase();
			Object appdata = response.get(key);
			if (appdata != null) {
				AgentBridge.getAgent().getLogger().log(Level.FINEST, "DRALARIX_Client get response data: " + appdata);
				// A header may hold a list of values; only the first is used, and an empty list
				// falls through to the cast below.
				if (appdata instanceof List) {
					List dataList = (List) appdata;
					if (dataList.size() > 0) {
						appdata = dataList.get(0);
					}
				}
				return (String) appdata;
			}
		}
		return null;
	}
}
