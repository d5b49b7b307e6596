/*
 * Weaves into Undertow's servlet request so that the AsyncContext returned by either startAsync
 * overload gets a listener from AsyncListenerFactory. Each overload first runs the original method
 * and then attaches the listener inside a try block. Any Throwable there is logged at FINE and the
 * context is returned as is, so a failure to attach never reaches the caller.
 */
package io.undertow.servlet.spec;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.wildfly8.AsyncListenerFactory;

import io.undertow.server.HttpServerExchange;

import java.util.logging.Level;

import javax.servlet.AsyncContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

@Weave
public abstract class HttpServletRequestImpl implements HttpServletRequest {

    @Override
    public AsyncContext startAsync() throws IllegalStateException {
        final AsyncContext asyncContext = Weaver.callOriginal();
        try {
            // The listener is attached only after callOriginal returns, so nothing is registered
            // when the original startAsync throws, for example an IllegalStateException.
            asyncContext.addListener(AsyncListenerFactory.getAsyncListener());
        } catch (Throwable th) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, th,
                    "HttpServletRequestImpl startAsync() method exception", new Object[0]);
        }
        return asyncContext;
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
            throws IllegalStateException {
        final AsyncContext asyncContext = Weaver.callOriginal();
        try {
            // Same steps as the no-argument overload, using the context built for the given
            // request and response pair.
            asyncContext.addListener(AsyncListenerFactory.getAsyncListener());
        } catch (Throwable th) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, th,
                    "HttpServletRequestImpl startAsync() method exception", new Object[0]);
        }
        return asyncContext;
    }

    public abstract HttpServerExchange getExchange();

    public abstract AsyncContextImpl getAsyncContextInternal();
}
