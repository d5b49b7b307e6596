/*
 * Instruments the servlet's doService so each request runs as a traced dispatcher call, with its
 * metric named by the runtime servlet class before the servlet's own handling runs.
 */
package org.apache.tapestry;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Weave
public class ApplicationServlet {

    @Trace(dispatcher = true)
    protected void doService(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // A failure while setting the metric name is caught and logged at FINE, so monitoring does
        // not stop the request from being served.
        try {
            AgentBridge.getAgent()
                    .getTracedMethod()
                    .setMetricName("Java", this.getClass().getName(), "doService");
        } catch (Throwable t) {
            AgentBridge.getAgent()
                    .getLogger()
                    .log(Level.FINE, "tapestry-3.0 ApplicationServlet doService(HttpServletRequest, HttpServletResponse)");
        }
        // This comes after naming, so the servlet's own request handling runs inside the named
        // trace.
        Weaver.callOriginal();
    }

}
