package com.blueware.api.agent;

/**
 * Headers of an inbound request or message.
 */
public interface InboundHeaders
{
    /**
     * @return the kind of the headers.
     */
    HeaderType getHeaderType();

    /**
     * Get the value of the named header.
     *
     * @param name the name of the header.
     * @return the value of the header, or null if it is absent.
     */
    String getHeader(String name);
}
