/*
 * Lets the agent read a Jetty 6 response's status, reason and content type and write headers and
 * cookies to it. The woven Server.handle wraps each connection's response in one of these when it
 * starts a transaction.
 */
package com.bw.monitor.transform.jetty6;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.Response;

import javax.servlet.http.Cookie;

/**
 * Adapts Jetty 6's response to the agent's Response interface; every call goes straight to the
 * wrapped delegate.
 */
public class JettyResponse implements Response {
    private final org.mortbay.jetty.Response delegate;

    public JettyResponse(org.mortbay.jetty.Response delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getStatus() throws Exception {
        return delegate.getStatus();
    }

    @Override
    public String getStatusMessage() throws Exception {
        // Jetty 6 calls the status message the reason.
        return delegate.getReason();
    }

    @Override
    public void setHeader(String name, String value) {
        delegate.setHeader(name, value);
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    /**
     * A max age of 60 makes the cookie last one minute; its path and domain are left at their
     * defaults.
     */
    public void addCookie(String key, String value) {
        Cookie cookie = new Cookie(key,value);
        cookie.setMaxAge(60);
        delegate.addCookie(cookie);
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }
}
