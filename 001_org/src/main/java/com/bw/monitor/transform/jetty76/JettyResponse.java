/*
 * Adapts a Jetty server response to the agent's Response interface: each method forwards to the
 * wrapped response, the status message comes from Jetty's reason phrase, and the header type is
 * always HTTP.
 */
package com.bw.monitor.transform.jetty76;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.Response;

import javax.servlet.http.Cookie;

public class JettyResponse implements Response {
    
    /**
     * The wrapped Jetty response that every method reads from or writes to.
     */
    private final org.eclipse.jetty.server.Response delegate;

    public JettyResponse(org.eclipse.jetty.server.Response response) {
        this.delegate = response;
    }

    public int getStatus() throws Exception {
        return delegate.getStatus();
    }

    public String getStatusMessage() throws Exception{
        return delegate.getReason();
    }

    public void setHeader(String name, String value) {
        delegate.setHeader(name, value);
    }

    public String getContentType() {
        return delegate.getContentType();
    }

    public void addCookie(String key, String value) {
        Cookie cookie = new Cookie(key, value);
        // Sixty seconds of max age, so the browser drops the cookie a minute after it is set.
        cookie.setMaxAge(60);
        delegate.addCookie(cookie);
    }

    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }
}
