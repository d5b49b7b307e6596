/*
 * Wraps an HttpServletRequest as the agent's Request. Most methods pass straight through, while
 * cookie and session lookups turn the servlet API's arrays and enumerations into single values or
 * maps and never create a session.
 */
package com.bw.monitor.transform.jetty7;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.Request;

import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Adapts a servlet request (Jetty's Request is one) to the agent's Request interface; every call
 * goes straight to the wrapped delegate.
 */
public class JettyRequest implements Request {
    /**
     * Given by the caller and used for every call; the adapter holds no other state.
     */
    private final HttpServletRequest delegate;

    public JettyRequest(HttpServletRequest delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getRequestURI() {
        return delegate.getRequestURI();
    }

    @Override
    public String getRemoteUser() {
        return delegate.getRemoteUser();
    }

    @Override
    public Enumeration<?> getParameterNames() {
        return delegate.getParameterNames();
    }

    @Override
    public String[] getParameterValues(String name) {
        return delegate.getParameterValues(name);
    }

    @Override
    public Object getAttribute(String name) {
        return delegate.getAttribute(name);
    }

    @Override
    public String getCookieValue(String name) {
        // getCookies returns null when the request has no cookies, hence the check; name must not
        // be null, since equals is called on it.
        Cookie[] cookies = delegate.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Returns the first match, so with two cookies named a holding 1 and 2 the answer
                // is 1.
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public String getMethod() {
        return delegate.getMethod();
    }

    @Override
    public Enumeration<?> getHeaderNames() {
        return delegate.getHeaderNames();
    }

    @Override
    public String getHeader(String name) {
        return delegate.getHeader(name);
    }

    @Override
    public StringBuffer getRequestURL() {
        return delegate.getRequestURL();
    }

    @Override
    public String getRemoteAddr() {
        return delegate.getRemoteAddr();
    }

    @Override
    public String getRemoteHost() {
        return delegate.getRemoteHost();
    }

    @Override
    public String getSessionId() {
        // Never creates a session; null when the request has none.
        HttpSession session = delegate.getSession(false);
        return session == null ? null : session.getId();
    }

    @Override
    public Principal getUserPrincipal() {
        return delegate.getUserPrincipal();
    }

    @Override
    public Map<String, Object> getSessionAttribute() {
        // A fresh map on each call, left empty when there is no session.
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Passing false keeps this read-only: a request without a session does not get one
        // created.
        HttpSession session = delegate.getSession(false);
        if (session != null) {
            Enumeration<?> names = session.getAttributeNames();
            while (names.hasMoreElements()) {
                // Session attribute names are strings in the servlet API.
                String name = (String) names.nextElement();
                attributes.put(name, session.getAttribute(name));
            }
        }
        return attributes;
    }

    @Override
    public Map<String, String> getCookieValues() {
        Map<String, String> values = new HashMap<String, String>();
        Cookie[] cookies = delegate.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // A later duplicate name overwrites an earlier one, so for cookies a=1 then a=2
                // the map holds 2, unlike getCookieValue.
                values.put(cookie.getName(), cookie.getValue());
            }
        }
        return values;
    }

    @Override
    public HeaderType getHeaderType() {
        // Reports this request's headers as HTTP headers.
        return HeaderType.HTTP;
    }
}
