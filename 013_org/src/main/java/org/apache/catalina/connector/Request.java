/*
 * Adds an agent listener to each async context that startAsync(ServletRequest, ServletResponse)
 * creates, so the end of the async request can be tracked.
 */
package org.apache.catalina.connector;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.tomcat7.AsyncListenerFactory;

import java.util.logging.Level;

import javax.servlet.AsyncContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

@Weave
public abstract class Request implements HttpServletRequest {

    public AsyncContext startAsync(final ServletRequest servletRequest, final ServletResponse servletResponse) {

        // The original method must run first, because the listener can only be attached to the
        // context it returns.
        final AsyncContext asyncContext = Weaver.callOriginal();

        try {
            asyncContext.addListener(AsyncListenerFactory.getAsyncListener());
        } catch (final Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "Request startAsync(ServletRequest, ServletResponse) exception");
        }

        return asyncContext;

    }

    public abstract Response getResponse();

}
