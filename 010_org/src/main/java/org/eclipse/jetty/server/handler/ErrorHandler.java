/*
 * Hooks Jetty's error handler so a servlet exception attached to the request is reported to the
 * agent after the normal error handling runs.
 */
package org.eclipse.jetty.server.handler;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

@Weave
public abstract class ErrorHandler {
    private static final String EXCEPTION_ATTRIBUTE_NAME = "javax.servlet.error.exception";

	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
		// The standard servlet error attribute is read before Weaver.callOriginal, so the value
		// reported is the one present when handling began.
		Throwable th = (Throwable) request.getAttribute(EXCEPTION_ATTRIBUTE_NAME);
		
    	Weaver.callOriginal();
    	
		try {
			// Requests without that attribute report nothing.
			if (th != null) {
                OneApm.noticeError(th);
			}
			
		} catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "jetty-7-1.0 ErrorHandler handle(String, Request, HttpServletRequest, HttpServletResponse) exception", new Object[0]);
		}
	}
}
