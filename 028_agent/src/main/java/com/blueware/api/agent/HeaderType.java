package com.blueware.api.agent;

/**
 * The kind of headers: HTTP headers or message properties.
 */
public enum HeaderType
{
    /**
     * MESSAGE is what message-property wrappers such as InboundWrapper report.
     */
    HTTP, MESSAGE
}
