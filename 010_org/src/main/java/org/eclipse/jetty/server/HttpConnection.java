/*
 * Hooks Jetty's response commit so the agent's current transaction is told headers are about to be
 * sent before commitResponse continues.
 */
package org.eclipse.jetty.server;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public abstract class HttpConnection {

	public abstract Request getRequest();

	public void commitResponse(boolean last) throws IOException {
	    // Errors from the agent are logged at FINE, so the commit still reaches
	    // Weaver.callOriginal.
	    try {
            AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
        } catch (Throwable e) {
            com.blueware.monitor.bridge.AgentBridge.getAgent().getLogger().log(Level.FINE, e, "jetty-7-1.0 HttpConnection commitResponse(boolean) exception", new Object[0]);
        }
		Weaver.callOriginal();
	}
}
