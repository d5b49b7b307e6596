/*
 * Wraps the engine's service step as a traced dispatcher call, names its metric by the runtime
 * engine class, and then returns whatever the woven method returns.
 */
package org.apache.tapestry.engine;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

import org.apache.tapestry.request.RequestContext;

@Weave
public class AbstractEngine {

    @Trace(dispatcher = true)
    public boolean service(RequestContext context)
            throws ServletException, IOException {
        // getClass gives the concrete subclass, so each engine type gets its own metric.
        try {
            AgentBridge.getAgent()
                    .getTracedMethod()
                    .setMetricName("Java", this.getClass().getName(), "service");
        } catch (Throwable t) {
            AgentBridge.getAgent()
                    .getLogger()
                    .log(Level.FINE, t, "tapestry-3.0 AbstractEngine service(RequestContext) exception");
        }

        // The boolean result passes through unchanged.
        return Weaver.callOriginal();
    }

}
