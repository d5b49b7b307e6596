package com.bw.monitor.transform.axis1;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.OutboundHeaders;

import javax.xml.soap.MimeHeaders;

/**
 * Writes into the Axis message's MIME headers, which Axis sends as the request's HTTP headers.
 */
public class OutboundWrapper implements OutboundHeaders {

    private final MimeHeaders delegate;

    /**
     * Keeps the message's own MimeHeaders object, so setHeader changes what Axis sends.
     */
    public OutboundWrapper(MimeHeaders headers) {
        this.delegate = headers;
    }

    /**
     * Replaces any earlier value, since the headers are handed out on every getMimeHeaders call.
     */
    @Override
    public void setHeader(String name, String value) {
        delegate.setHeader(name, value);
    }

    @Override
    public HeaderType getHeaderType() {
        // The agent's outbound headers are written as HTTP headers.
        return HeaderType.HTTP;
    }

}
