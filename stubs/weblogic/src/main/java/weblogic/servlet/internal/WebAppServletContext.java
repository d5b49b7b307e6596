/* Stand-in for WebLogic's web application context: runs the application's servlet for each request. */
package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.Servlet;

public class WebAppServletContext {
    private final Servlet servlet;
    private final ErrorManager errorManager = new ErrorManager();

    public WebAppServletContext(Servlet servlet) {
        this.servlet = servlet;
    }

    /** Runs the servlet; what it throws goes to the error manager. Then the response is sent. */
    void execute(ServletRequestImpl request, ServletResponseImpl response) throws IOException {
        try {
            servlet.service(request, response);
        } catch (Throwable e) {
            errorManager.handleException(request, response, e);
        }
        response.flushBuffer();
    }
}
