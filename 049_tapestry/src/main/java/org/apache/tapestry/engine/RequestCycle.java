/*
 * Traces page rendering as a dispatcher call under a TapestryView metric named by the runtime
 * class, then lets rendering proceed.
 */
package org.apache.tapestry.engine;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

import org.apache.tapestry.IMarkupWriter;

@Weave
public class RequestCycle {

    @Trace(dispatcher = true)
    public void renderPage(IMarkupWriter writer) {
        // Agent errors are swallowed after a FINE log, so the page still renders.
        try {
            AgentBridge.getAgent()
                    .getTracedMethod()
                    .setMetricName("TapestryView", this.getClass().getName(), "renderPage");
        } catch (Throwable t) {
            AgentBridge.getAgent()
                    .getLogger()
                    .log(Level.FINE, t, "tapestry-3.0 RequestCycle renderPage(IMarkupWriter) exception");
        }
        Weaver.callOriginal();
    }

}
