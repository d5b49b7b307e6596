/*
 * Hooks into JSP page implementations so that, once the page's own service code has run, the
 * traced transaction is named after the page class and any JSP exception stored on the request is
 * reported as an error.
 */
package javax.servlet.jsp;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.jsp24.JspUtils;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Weave(type = MatchType.Interface)
public class HttpJspPage
{
  @Trace
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
  {
    // Runs the page first; if it throws, the naming and reporting below are skipped.
    Weaver.callOriginal();
    try {
      JspUtils.setTransactionName(getClass(), AgentBridge.getAgent().getTracedMethod());

      Object exception = request.getAttribute("javax.servlet.jsp.jspException");
      // A null or non-Throwable attribute value is not reported.
      if ((exception instanceof Throwable))
        OneApm.noticeError((Throwable)exception);
    }
    catch (Throwable e)
    {
      // Monitoring failures are only logged, so the page response is unaffected.
      AgentBridge.getAgent().getLogger().log(Level.FINE, e, "HttpJspPage _jspService(HttpServletRequest, HttpServletResponse) method error", new Object[0]);
    }
  }
}
