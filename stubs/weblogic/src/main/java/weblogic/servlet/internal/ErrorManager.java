/* Stand-in for WebLogic's error manager: answers a request whose servlet failed. */
package weblogic.servlet.internal;

public class ErrorManager {

    /** Answers with status 500 unless the response is under way. */
    void handleException(ServletRequestImpl request, ServletResponseImpl response, Throwable exception) {
        if (!response.isCommitted()) {
            response.setStatus(500);
        }
    }
}
