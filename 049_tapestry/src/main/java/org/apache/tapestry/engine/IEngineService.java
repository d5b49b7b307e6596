/*
 * Matches classes that implement the engine-service interface. Unlike the other hooks, it lets the
 * service run first and only then names the metric and the transaction. The transaction name is
 * built from the cycle's page name and the HTTP method of the request.
 */
package org.apache.tapestry.engine;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.request.ResponseOutputStream;

@Weave(type = MatchType.Interface)
public class IEngineService {

    @Trace(dispatcher = true)
    public void service(IEngineServiceView engine, IRequestCycle cycle, ResponseOutputStream output)
            throws ServletException, IOException {

        // This runs before any naming, so the page is read from the cycle after the service has
        // run. An exception thrown here propagates and skips the naming block.
        Weaver.callOriginal();
        try {
            AgentBridge.getAgent().getTracedMethod()
                    .setMetricName("TapestryEngineService", this.getClass().getName(), "service");
            String method = cycle.getRequestContext()
                    .getRequest()
                    .getMethod();
            String pagename = cycle.getPage()
                    .getPageName();
            // For example, page Home requested with POST gives Home(POST).
            String fullPath = pagename + "(" + method + ")";

            AgentBridge.getAgent().getLogger()
                    .log(Level.FINEST, "tapestry IEngineService service : method " + method + " pagename " + pagename);
            // The name is set at FRAMEWORK_HIGH priority with the flag true, under the
            // TapestryEngineService category.
            AgentBridge.getAgent().getTransaction()
                    .setTransactionName(TransactionNamePriority.FRAMEWORK_HIGH, true, "TapestryEngineService", fullPath);
        } catch (Exception e) {
            // Only Exception is caught here, so a null page or request surfaces as a
            // NullPointerException that is logged at FINE without failing the service call.
            AgentBridge.getAgent()
                    .getLogger()
                    .log(Level.FINE, e, "tapestry-3.0 IEngineService service(IEngineServiceView, IRequestCycle, ResponseOutputStream) " +
                            "exception");
        }
    }
}
