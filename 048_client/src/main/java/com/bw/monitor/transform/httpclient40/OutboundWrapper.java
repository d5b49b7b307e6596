package com.bw.monitor.transform.httpclient40;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.OutboundHeaders;

import org.apache.http.HttpRequest;

/**
 * Lets the agent put its cross-process headers on an HttpClient 4.0 request before it executes.
 */
public class OutboundWrapper implements OutboundHeaders {

    private final HttpRequest delegate;

    public OutboundWrapper(HttpRequest request) {
        this.delegate = request;
    }

    /**
     * Replaces any earlier value, since nested execute calls pass the same request again.
     */
    @Override
    public void setHeader(String name, String value) {
        delegate.setHeader(name, value);
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }

}
