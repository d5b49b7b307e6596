/*
 * Weaves into Jetty 6's Server so that handle(HttpConnection) wraps each request in an agent
 * transaction. A failure in the agent when starting or ending the transaction is logged at FINE
 * and doesn't reach Jetty. The request is handled either way, and exceptions thrown by Jetty's
 * handling propagate unchanged.
 */
package org.mortbay.jetty;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.jetty6.JettyResponse;
import com.bw.monitor.transform.jetty7.JettyRequest;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

@Weave
public abstract class Server {

	/**
	 * Each request is a web transaction, started before Jetty handles it and ended when the
	 * handling returns.
	 */
	@SuppressWarnings("unused")
	public void handle(HttpConnection connection) throws IOException, ServletException {
		try {
			// The request is wrapped with the jetty7 package's JettyRequest and the response with
			// this package's JettyResponse.
			AgentBridge.getAgent().getEnterTransaction().requestInitialized(
					new JettyRequest(connection.getRequest()), new JettyResponse(connection.getResponse()));
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, e, "jetty-6 Server handle(HttpConnection) exception", new Object[0]);
		}
		try {
			// Runs Jetty's own handle body between the start and the end of the transaction.
			Weaver.callOriginal();
		} finally {
			// The transaction ends in finally, so it also ends when Jetty's handling throws.
			try {
				AgentBridge.getAgent().getTransaction().requestDestroyed();
			} catch (Throwable e) {
				AgentBridge.getAgent().getLogger().log(Level.FINE, e, "jetty-6 Server handle(HttpConnection) exception", new Object[0]);
			}
		}
	}
}
