package com.bw.monitor.transform.httpclient40;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.InboundHeaders;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Lets the agent read headers of an HttpClient 4.0 response.
 */
public class InboundWrapper implements InboundHeaders {

    private final HttpResponse delegate;

    public InboundWrapper(HttpResponse response) {
        this.delegate = response;
    }

    /**
     * Returns the first header of that name, or null when the response has none.
     */
    @Override
    public String getHeader(String name) {
        Header header = delegate.getFirstHeader(name);
        // Repeated headers of one name yield only the first value.
        return header == null ? null : header.getValue();
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }

}
