/*
 * Hooks WebLogic's servlet output stream and matches only this exact class.
 */
package weblogic.servlet.internal;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public class ServletOutputStreamImpl {
    
    void sendHeaders() {
        try {
            // Runs before the original sends headers, so the transaction can still change the
            // response headers. Failures are logged and the headers are sent anyway.
            AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "ServletOutputStreamImpl sendHeaders() exception");
        }
        Weaver.callOriginal();
    }

    /**
     * These methods pass through, so the writes keep their original behavior.
     */
    public final void write(byte[] b, int off, int len) throws IOException {
        Weaver.callOriginal();
    }

    public void write(int b) throws IOException {
        Weaver.callOriginal();
    }
}
