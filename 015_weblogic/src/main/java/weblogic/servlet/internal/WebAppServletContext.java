/*
 * Instruments WebLogic's per-request servlet execution as the start of a web transaction. Before
 * the original execute runs, it attaches request and response wrappers to the transaction if none
 * are set yet. Afterwards it reports any exception the container stored in the standard servlet
 * error attribute. Each phase catches its own failures, so instrumentation errors never stop the
 * request.
 */
package weblogic.servlet.internal;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.weblogic10.RequestWrapper;
import com.bw.monitor.transform.weblogic10.ResponseWrapper;

import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

@Weave
public abstract class WebAppServletContext implements ServletContext {

    @NewField
    private static final String EXCEPTION_ATTRIBUTE_NAME = "javax.servlet.error.exception";

    @Trace(dispatcher = true)
    void execute(ServletRequestImpl servletRequest, ServletResponseImpl servletResponse) {
        try {
            AgentBridge.getAgent().getTransaction().convertToWebTransaction();
            // Keeps any request or response wrapper already on the transaction rather than
            // replacing it.
            if (!AgentBridge.getAgent().getTransaction().isWebRequestSet()) {
                HttpServletRequest httpServletRequest = getHttpServletRequest(servletRequest);
                if (httpServletRequest != null) {
                    AgentBridge.getAgent().getTransaction().setWebRequest(new RequestWrapper(httpServletRequest));
                }
            }
            if (!AgentBridge.getAgent().getTransaction().isWebResponseSet() && servletRequest != null) {
                // The response comes from the request object, not from the servletResponse
                // argument.
                AgentBridge.getAgent().getTransaction().setWebResponse(new ResponseWrapper(servletRequest.getResponse()));
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "WebAppServletContext execute(ServletRequestImpl, ServletResponseImpl) 1 exception");
        }

        Weaver.callOriginal();

        try {
            HttpServletRequest httpServletRequest = getHttpServletRequest(servletRequest);
            if (httpServletRequest != null) {
                // An exception stored under this attribute during the original call is reported
                // here, and a null attribute means none was recorded.
                Throwable error = (Throwable) httpServletRequest.getAttribute(EXCEPTION_ATTRIBUTE_NAME);
                if (error != null) {
                    OneApm.noticeError(error);
                }
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "WebAppServletContext execute(ServletRequestImpl, ServletResponseImpl) 2 exception");
        }
    }

    /**
     * Returns null when the request is not an HttpServletRequest, which makes both callers skip
     * their work.
     */
    private HttpServletRequest getHttpServletRequest(ServletRequestImpl servletRequest) {
        if (servletRequest instanceof HttpServletRequest) {
            return (HttpServletRequest) servletRequest;
        }
        return null;
    }
}
