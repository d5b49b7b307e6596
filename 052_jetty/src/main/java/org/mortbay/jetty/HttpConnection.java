/*
 * Hooks response commit so the current agent transaction is told headers are about to be sent
 * before the original commit runs.
 */
package org.mortbay.jetty;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public abstract class HttpConnection {

	public abstract Request getRequest();

	public abstract Response getResponse();

	@SuppressWarnings("unused")
	public void commitResponse(boolean completed) throws IOException {
		try {
			AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
		} catch (Throwable e) {
			// Agent failures are only logged at FINE, so they never stop the commit.
			AgentBridge
					.getAgent()
					.getLogger()
					.log(Level.FINE, e,"jetty-6 HttpConnection commitResponse(boolean) exception",new Object[0]);
		}
		Weaver.callOriginal();
	}

}
