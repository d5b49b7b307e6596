/* Stand-in for WebLogic's servlet request: the received request (Jetty's, which does the work) and its response. */
package weblogic.servlet.internal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ServletRequestImpl extends HttpServletRequestWrapper {
    private final ServletResponseImpl response;

    public ServletRequestImpl(HttpServletRequest request, ServletResponseImpl response) {
        super(request);
        this.response = response;
    }

    /** @return the response to this request. */
    public ServletResponseImpl getResponse() {
        return response;
    }
}
