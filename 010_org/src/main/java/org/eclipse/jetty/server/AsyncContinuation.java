/*
 * Hooks Jetty's continuation so the agent learns of async completion before complete() proceeds;
 * the abstract methods expose the resumed and started checks that ServerHelper uses.
 */
package org.eclipse.jetty.server;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave
public abstract class AsyncContinuation {
	public abstract boolean isResumed();
	public abstract boolean isAsyncStarted();

	public void complete() {
	    // A failure here is logged and cannot stop Weaver.callOriginal from running.
	    try {
            AgentBridge.asyncApi.completeAsync(this);
        } catch (Throwable e) {
            com.blueware.monitor.bridge.AgentBridge.getAgent().getLogger().log(Level.FINE, e, "jetty-7-1.0 AsyncContinuation complete() exception", new Object[0]);
        }
        Weaver.callOriginal();
	}
}
