/*
 * Brackets Resin's filter-chain dispatch with agent calls: requestInitialized runs before the
 * original doFilter, and requestDestroyed runs after it returns or throws, from a finally block.
 * Agent failures are logged at FINE and never reach the request.
 */
package com.caucho.server.webapp;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.jetty7.JettyRequest;
import com.bw.monitor.transform.resin4.ResponseWrapper;
import com.caucho.server.http.CauchoResponse;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Resin dispatches each request into its web app through this chain: the dispatch is a web
 * transaction, which ends when the chain returns (the response closed, errors reported).
 */
@Weave
public class WebAppFilterChain {

    public void doFilter(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        try {
            // Casting to HttpServletRequest and CauchoResponse throws for other types; the catch
            // logs that and the original chain still runs untracked.
            AgentBridge.getAgent().getEnterTransaction().requestInitialized(
                    new JettyRequest((HttpServletRequest) request), new ResponseWrapper((CauchoResponse) response));
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "resin-4 WebAppFilterChain doFilter(ServletRequest, ServletResponse) exception");
        }
        try {
            Weaver.callOriginal();
        } finally {
            try {
                // Inside finally, so the transaction also ends when the chain throws.
                AgentBridge.getAgent().getTransaction().requestDestroyed();
            } catch (Throwable t) {
                AgentBridge.getAgent().getLogger().log(Level.FINE, t, "resin-4 WebAppFilterChain doFilter(ServletRequest, ServletResponse) exception");
            }
        }
    }
}
