/*
 * Hooks the exchange's startResponse so the agent's current transaction is notified before
 * response headers are sent, then runs the method's own body.
 */
package io.undertow.server;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave
public abstract class HttpServerExchange {

    HttpServerExchange startResponse() {
        try {
            AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
        } catch (Throwable e) {
            // Catching Throwable keeps an agent failure from blocking the response; the error is
            // only logged at FINE.
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "HttpServerExchange startResponse method exception");
        }
        // Continue with the instrumented method's original body
        return Weaver.callOriginal();
    }

}
