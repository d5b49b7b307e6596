/*
 * Hooks Resin's ResponseStream.writeHeaders to notify the agent transaction before the headers go
 * out, then runs the original method.
 */
package com.caucho.server.http;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave
public abstract class ResponseStream {

    protected void writeHeaders(int length) {
        try {
            AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "resin-4 ResponseStream writeHeaders(int) exception");
        }

        Weaver.callOriginal();
    }
}
