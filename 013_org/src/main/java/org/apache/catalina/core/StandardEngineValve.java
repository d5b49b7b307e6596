package org.apache.catalina.core;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * After the engine valve has run, reports any exception stored in the request's error attribute.
 */
@Weave(type = MatchType.ExactClass)
final class StandardEngineValve {
	
	public void invoke(Request request, Response response) throws IOException, ServletException {
	
		// The original valve runs first so that the error attribute reflects the finished request
		// processing.
		Weaver.callOriginal();
		final Request req = request;
		try {

			Throwable error = (Throwable)req.getAttribute("javax.servlet.error.exception");
			
			// The error is reported and requestDestroyed is called only when an error is stored.
			// Exceptions raised while reporting are logged, never rethrown.
			if (error != null) {
				
				OneApm.noticeError(error);
				AgentBridge.getAgent().getTransaction().requestDestroyed();
				
			}
			// Tomcat fires no requestDestroyed when a request goes async: its transaction waits on the
			// async context until that completes.
			else if (req.isAsyncStarted()) {
				AgentBridge.asyncApi.suspendAsync(req.getAsyncContext());
			}
			
		}
		catch (Throwable t) {
			
			AgentBridge.getAgent().getLogger().log(Level.FINE, t, "tomcat-7 StandardEngineValve invoke(Request, Response) exception");
			
		}
		
	}
	
}
