/*
 * Once Tomcat's own complete() has finished, reports this context's completion to the agent,
 * ending the wait set up by suspendAsync in the engine valve. Agent errors are logged at FINE
 * rather than thrown.
 */
package org.apache.catalina.core;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public abstract class AsyncContextImpl {

    public void complete() {
        Weaver.callOriginal();
        try {
            AgentBridge.asyncApi.completeAsync(this);
        } catch (final Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "AsyncContextImpl complete() exception");
        }
    }
}
