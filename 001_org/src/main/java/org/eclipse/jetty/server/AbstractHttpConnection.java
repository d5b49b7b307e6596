/*
 * Hooks the commit of a Jetty response: the current transaction is told that response headers are
 * about to be sent, and then the original commit runs.
 */
package org.eclipse.jetty.server;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public abstract class AbstractHttpConnection
{

    public void commitResponse(boolean sendResponse) throws IOException {

        // A failure in this notification is logged at FINE and swallowed, so the commit still goes
        // ahead.
        try {
            AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "jetty-7.6 AbstractHttpConnection commitResponse(boolean) exception", new Object[0]);
        }

        Weaver.callOriginal();

    }

    public abstract Request getRequest();

}
