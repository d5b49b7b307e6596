package com.blueware.api.agent;

/**
 * Headers of an outbound request, response or message.
 */
public interface OutboundHeaders
{
    /**
     * @return the kind of the headers.
     */
    HeaderType getHeaderType();

    /**
     * Set a header.
     *
     * @param name  the name of the header.
     * @param value the value of the header.
     */
    void setHeader(String name, String value);
}
