/*
 * Adapts a Tomcat connector response to the agent's Response interface. Status, message, headers
 * and content type pass straight through to the wrapped response, and the header type is always
 * reported as HTTP.
 */
package com.bw.monitor.transform.tomcat7;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.Response;

import javax.servlet.http.Cookie;

public class TomcatResponse implements Response {

    private final org.apache.catalina.connector.Response delegate;

    public TomcatResponse(org.apache.catalina.connector.Response response) {
        this.delegate = response;
    }

    public int getStatus() throws Exception {
        return this.delegate.getStatus();
    }

    public String getStatusMessage() throws Exception {
        return this.delegate.getMessage();
    }

    public void setHeader(String name, String value) {
        this.delegate.setHeader(name, value);
    }

    public String getContentType() {
        return this.delegate.getContentType();
    }

    public void addCookie(String key, String value) {
        Cookie cookie = new Cookie(key, value);
        // With a max age of 60, the browser keeps the cookie for one minute. A value of zero would
        // delete it at once, and a negative value would keep it only for the browser session.
        cookie.setMaxAge(60);
        this.delegate.addCookie(cookie);
    }

    public com.blueware.api.agent.HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }
}
