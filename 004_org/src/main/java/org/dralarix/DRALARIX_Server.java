/*
 * Weaves into the DRALARIX server entry point. For a request that carries the dralarix_func
 * parameter, it names the traced metric after that function and converts the transaction into a
 * web transaction. It then passes any __blueware value, the metadata the client appends, to the
 * agent's cross-process state. Errors are logged, and the original start runs afterwards in every
 * case.
 */
package org.dralarix;

import bw.monitor.transform.dralarix.DralarixUtil;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Weave
public class DRALARIX_Server {
	@Trace
	public void start(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// Only requests with the function parameter are treated as DRALARIX calls and named
			// after that function.
			if (request != null) {
				if (request.getParameter(DralarixUtil.DRALARIX_FUNC) != null) {
					AgentBridge.getAgent().getTracedMethod().setMetricName("DRALARIX",
							request.getParameter(DralarixUtil.DRALARIX_FUNC));
					AgentBridge.getAgent().getTransaction().convertToWebTransaction();
					// getParameter returns the form value decoded by the servlet container, which
					// undoes the client's URL-encoding.
					String message = request.getParameter(DralarixUtil.BLUEWARE_PARAM);
					if (AgentBridge.getAgent().getLogger().isLoggable(Level.FINEST)) {
						AgentBridge.getAgent().getLogger()
								.log(Level.FINEST, "DRALARIX_Server get message: " + message);
					}
					if (message != null) {
						AgentBridge.getAgent().getTransaction().getCrossProcessState()
								.processRequestMetadata(message);
					}
				}
			}

		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, e, "DRALARIX_Server get agent header exception");
		}

		Weaver.callOriginal();
	}

}
