/*
 * Reports exceptions that reach Jetty's error handling. The exception is read from the request's
 * standard servlet error attribute, the original handler then runs, and afterwards any exception
 * found is passed to noticeError.
 */
package org.eclipse.jetty.server.handler;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

@Weave
public abstract class ErrorHandler {
    
    @NewField
    private static final String EXCEPTION_ATTRIBUTE_NAME = "javax.servlet.error.exception";
    
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
        // The attribute is read before the original handler runs; a null value means nothing is
        // reported.
        Throwable throwable = (Throwable) request.getAttribute(EXCEPTION_ATTRIBUTE_NAME);
        Weaver.callOriginal();
        // A failure while reporting is logged at FINE and swallowed.
        try {
            if (null != throwable) {
                OneApm.noticeError(throwable);
            }
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "jetty-7.6 ErrorHandler handle(String, Request, HttpServletRequest, HttpServletResponse) exception", new Object[0]);
        }
    }


    
}
