/*
 * Hooks completion of an asynchronous request: the agent's async API is told that this
 * continuation is complete before the original complete() runs.
 */
package org.eclipse.jetty.server;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave
public abstract class AsyncContinuation {

    public void complete() {

        // Errors are logged at FINE and do not stop the original completion.
        try {
            AgentBridge.asyncApi.completeAsync(this);
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "jetty-7.6 AsyncContinuation complete() exception", new Object[0]);
        }

        Weaver.callOriginal();
    }
    public abstract boolean isAsyncStarted();

    public abstract boolean isResumed();

}
