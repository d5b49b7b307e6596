/*
 * Adapts an Undertow servlet response to the agent's Response interface. Status, headers, cookies
 * and content type are passed straight to the wrapped response, and the header kind is always
 * reported as HTTP.
 */
package com.bw.monitor.transform.wildfly8;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.Response;

import io.undertow.servlet.spec.HttpServletResponseImpl;

import javax.servlet.http.Cookie;

public class WildflyResponse implements Response {

    private final HttpServletResponseImpl impl;

    public WildflyResponse(HttpServletResponseImpl response) {
        this.impl = response;
    }

    @Override
    public int getStatus() throws Exception {
        return impl.getStatus();
    }

    @Override
    public String getStatusMessage() throws Exception {
        // No status message is read from the wrapped response, so callers always get null.
        return null;
    }

    @Override
    public void setHeader(String name, String value) {
        impl.setHeader(name, value);
    }

    @Override
    public void addCookie(String key, String value) {
        Cookie cookie = new Cookie(key, value);
        // The max age is given in seconds, so the cookie expires one minute after the client
        // receives it.
        cookie.setMaxAge(60);
        impl.addCookie(cookie);
    }

    @Override
    public String getContentType() {
        return impl.getContentType();
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }
}
