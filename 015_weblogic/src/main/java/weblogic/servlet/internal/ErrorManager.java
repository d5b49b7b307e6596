/*
 * Reports every exception that WebLogic's error handling receives to the agent before the original
 * handler runs. A failure while reporting is logged at FINE and does not stop the original.
 */
package weblogic.servlet.internal;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave
public class ErrorManager {
    
    void handleException(ServletRequestImpl request, ServletResponseImpl response, Throwable exception) {
        try {
            OneApm.noticeError(exception);
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "ErrorManager handleException(ServletRequestImpl, ServletResponseImpl, Throwable) exception");
        }
        Weaver.callOriginal();
    }
}
