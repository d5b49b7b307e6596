/*
 * Adapts a Resin CauchoResponse to the agent's Response interface. Status, status message,
 * headers, content type and cookies are forwarded to the wrapped response, and the header type is
 * reported as HTTP.
 */
package com.bw.monitor.transform.resin4;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.Response;
import com.caucho.server.http.CauchoResponse;

import javax.servlet.http.Cookie;

public class ResponseWrapper implements Response {
    private final CauchoResponse delegate;

    public ResponseWrapper(CauchoResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getStatus() throws Exception {
        return delegate.getStatus();
    }

    @Override
    public String getStatusMessage() throws Exception {
        return delegate.getStatusMessage();
    }

    @Override
    public void setHeader(String name, String value) {
        delegate.setHeader(name, value);
    }

    @Override
    public void addCookie(String key, String value) {
        final Cookie cookie = new Cookie(key, value);
        // Each cookie added through this adapter expires 60 seconds after the client receives it.
        cookie.setMaxAge(60);
        delegate.addCookie(cookie);
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public HeaderType getHeaderType() {
        // This value is fixed and the wrapped response is not consulted.
        return HeaderType.HTTP;
    }
}
