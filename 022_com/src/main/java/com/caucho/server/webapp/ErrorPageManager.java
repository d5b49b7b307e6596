/*
 * Reports errors to the agent as Resin's error page handling runs. Thrown exceptions are noticed
 * through sendServletError and status-code errors through sendError. The original handler then
 * runs with its arguments unchanged.
 */
package com.caucho.server.webapp;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.caucho.server.http.CauchoRequest;
import com.caucho.server.http.CauchoResponse;

import java.util.logging.Level;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@Weave
public class ErrorPageManager {

    public void sendServletError(Throwable e, ServletRequest request, ServletResponse response) {
        try {
            OneApm.noticeError(e);
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "resin-4 ErrorPageManager sendServletError(Throwable, ServletRequest, ServletResponse) exception");
        }

        Weaver.callOriginal();
    }

    public void sendError(CauchoRequest request, CauchoResponse response, int statusCode, String message) {
        try {
            // Only the message is recorded. The status code is not passed to the agent.
            OneApm.noticeError(message);
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "resin-4 ErrorPageManager sendError(CauchoRequest, CauchoResponse, int, String) exception");
        }

        Weaver.callOriginal();
    }

}
