package com.bw.monitor.transform.wildfly8;

import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.jetty7.JettyRequest;

import io.undertow.servlet.handlers.ServletRequestContext;
import io.undertow.servlet.spec.AsyncContextImpl;
import io.undertow.servlet.spec.HttpServletRequestImpl;

import java.util.logging.Level;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletRequestWrapper;

/**
 * Added to every deployment: each request Undertow hands to the application starts a web
 * transaction, which ends when the request is destroyed. Undertow also fires these events around
 * each async dispatch and around the async listeners' onComplete: those carry on the transaction
 * of the request.
 */
public class WildflyServletRequestListener implements ServletRequestListener {

    public void requestInitialized(ServletRequestEvent sre) {
        try {
            HttpServletRequestImpl request = getUndertowRequest(sre.getServletRequest());
            AsyncContextImpl asyncContext = request.getAsyncContextInternal();
            // A non-null async context marks a redispatch or the onComplete pass, which carry on
            // the request's existing transaction.
            if (asyncContext != null) {
                AgentBridge.asyncApi.resumeAsync(asyncContext);
            } else {
                // Takes the original response from the exchange, not one the application may have
                // wrapped.
                ServletRequestContext context = request.getExchange().getAttachment(ServletRequestContext.ATTACHMENT_KEY);
                AgentBridge.getAgent().getEnterTransaction().requestInitialized(new JettyRequest(request),
                        new WildflyResponse(context.getOriginalResponse()));
            }
        } catch (Throwable th) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, th,
                    "ServletRequestListener requestInitialized(ServletRequestEvent) method exception", new Object[0]);
        }
    }

    public void requestDestroyed(ServletRequestEvent sre) {
        try {
            AsyncContextImpl asyncContext = getUndertowRequest(sre.getServletRequest()).getAsyncContextInternal();
            // The transaction of an async request waits on its context until the agent's
            // AsyncListener is told that the context completed.
            if (asyncContext != null) {
                AgentBridge.asyncApi.suspendAsync(asyncContext);
            }
            // Runs on every event, async or not.
            AgentBridge.getAgent().getTransaction().requestDestroyed();
        } catch (Throwable th) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, th,
                    "ServletRequestListener requestDestroyed(ServletRequestEvent) method exception", new Object[0]);
        }
    }

    /**
     * Async events carry the request given to startAsync, which the application may have wrapped.
     */
    private static HttpServletRequestImpl getUndertowRequest(ServletRequest servletRequest) {
        // Unwraps any depth of wrappers.
        while (servletRequest instanceof ServletRequestWrapper) {
            servletRequest = ((ServletRequestWrapper) servletRequest).getRequest();
        }
        // A request that is not Undertow's throws ClassCastException here, which both callers
        // catch and log.
        return (HttpServletRequestImpl) servletRequest;
    }
}
