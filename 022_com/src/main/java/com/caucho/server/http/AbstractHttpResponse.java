/*
 * Woven into Resin's response class so the agent transaction is told that headers are about to be
 * sent, before the original writeHeaders runs and its result is returned.
 */
package com.caucho.server.http;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave
public abstract class AbstractHttpResponse {

    public boolean writeHeaders(int length) {
        try {
            AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "resin-4 AbstractHttpResponse writeHeaders(int) exception");
        }

        return Weaver.callOriginal();
    }

    public abstract void setContentLength(long paramLong);
    public abstract long getContentLengthHeader();

}
