/*
 * Adapts an HttpURLConnection to the agent's OutboundHeaders interface: each header the agent sets
 * becomes a request property, and the header type is reported as HTTP.
 */
package com.bw.monitor.transform.httpurlconnection;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.OutboundHeaders;

import java.net.HttpURLConnection;

public class OutboundWrapper implements OutboundHeaders {

    private final HttpURLConnection connection;

    public OutboundWrapper(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public void setHeader(String name, String value) {
        // setRequestProperty replaces any earlier value for the same name, and throws
        // IllegalStateException once the connection is connected.
        connection.setRequestProperty(name, value);
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }
}
