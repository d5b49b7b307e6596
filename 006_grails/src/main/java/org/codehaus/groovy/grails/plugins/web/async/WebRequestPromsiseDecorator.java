/*
 * Starts async activity for a closure just before the decorator runs it, under a dispatcher trace,
 * then calls the original invokeClosure; agent errors are logged at FINE and swallowed, so the
 * closure always runs.
 */
package org.codehaus.groovy.grails.plugins.web.async;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import groovy.lang.Closure;

import java.util.logging.Level;

@Weave
class WebRequestPromsiseDecorator {

	@Trace(dispatcher = true)
    public Object invokeClosure(Closure<?> closure, Object callable) {
		try {
			AgentBridge.getAgent().getTransaction().startAsyncActivity(closure);
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, e, "WebRequestPromsiseDecorator invokeClosure(Closure<?>) method exception");
		}
		return Weaver.callOriginal();
	}
}
