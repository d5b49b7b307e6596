/*
 * Adapts a WebLogic servlet response to the agent's Response interface by forwarding status,
 * content type, headers and cookies to the wrapped response. WebAppServletContext creates one for
 * each request and hands it to the transaction.
 */
package com.bw.monitor.transform.weblogic10;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.Response;

import javax.servlet.http.Cookie;

import weblogic.servlet.internal.ServletResponseImpl;

public class ResponseWrapper implements Response {
    private final ServletResponseImpl delegate;

    public ResponseWrapper(ServletResponseImpl servletResponse) {
        this.delegate = servletResponse;
    }

    @Override
    public int getStatus() throws Exception {
        return delegate.getStatus();
    }

    @Override
    public String getStatusMessage() throws Exception {
        // No status message is read from the response, so callers always get null.
        return null;
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public void setHeader(String name, String value) {
        delegate.setHeader(name, value);
    }
    
    @Override
    public void addCookie(String key, String value) {
        Cookie cookie = new Cookie(key, value);
        // Each cookie set this way expires 60 seconds after the client receives it.
        cookie.setMaxAge(60);
        delegate.addCookie(cookie);
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }

}
