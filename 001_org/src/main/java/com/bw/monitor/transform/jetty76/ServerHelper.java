/*
 * Brackets each Jetty dispatch of a request for the agent. preHandle either resumes the
 * transaction kept on a resumed continuation or starts a web transaction. postHandle parks the
 * transaction on a started continuation before ending the dispatch. Exceptions are logged at FINE
 * and not rethrown.
 */
package com.bw.monitor.transform.jetty76;

import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.jetty7.JettyRequest;

import java.util.logging.Level;

import org.eclipse.jetty.server.AsyncContinuation;
import org.eclipse.jetty.server.Request;

public class ServerHelper {
    public static void preHandle(Request req) {
        try {
            AsyncContinuation asyncContext = req.getAsyncContinuation();
            // A resumed continuation means this is a later dispatch of a request whose transaction
            // already exists.
            if (asyncContext != null && asyncContext.isResumed()) {
                AgentBridge.asyncApi.resumeAsync(asyncContext);
            } else {
                AgentBridge.getAgent().getEnterTransaction().requestInitialized(new JettyRequest(req), new JettyResponse(req.getResponse()));
            }
        }  catch (Throwable e) {
            com.blueware.monitor.bridge.AgentBridge.getAgent().getLogger().log(Level.FINE, e, "jetty-7.6 ServerHelper preHandle(Request) exception", new Object[0]);
        }

    }


    public static void postHandle(Request req) {
        try {
            AsyncContinuation asyncContext = req.getAsyncContinuation();
            if (asyncContext != null && asyncContext.isAsyncStarted()) {
                // Done before requestDestroyed, so the transaction waits on the continuation
                // instead of ending with this dispatch.
                AgentBridge.asyncApi.suspendAsync(asyncContext);
            }
            AgentBridge.getAgent().getTransaction().requestDestroyed();
        } catch (Exception e) {
            com.blueware.monitor.bridge.AgentBridge.getAgent().getLogger().log(Level.FINE, e, "jetty-7.6 ServerHelper postHandle(Request) exception", new Object[0]);
        }
    }
}
