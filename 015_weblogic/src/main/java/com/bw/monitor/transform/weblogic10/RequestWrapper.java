package com.bw.monitor.transform.weblogic10;

import com.bw.monitor.transform.jetty7.JettyRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * Adapts a WebLogic servlet request to the agent's Request interface: the shared servlet request
 * adapter, under this part's name.
 */
public class RequestWrapper extends JettyRequest {

    /**
     * Adds nothing to JettyRequest; the whole adaptation is inherited.
     */
    public RequestWrapper(HttpServletRequest servletRequest) {
        super(servletRequest);
    }
}
