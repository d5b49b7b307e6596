package com.blueware.api.agent;

/**
 * Response view of an outbound HTTP reply. getStatus and getStatusMessage declare a checked
 * Exception for transient failures, so every caller must catch it. getContentType and the status
 * message may be null.
 */
public interface Response extends OutboundHeaders
{
    /**
     * Get the HTTP status code of this response.
     *
     * @return the HTTP status code
     * @throws Exception if there is a transient problem getting the result
     */
    int getStatus() throws Exception;

    /**
     * Get the HTTP status message of this response.  The status message may be null
     * or undefined if the response is for an HTTP doc.
     *
     * @return the HTTP status message
     * @throws Exception if there is a transient problem getting the result
     */
    String getStatusMessage() throws Exception;

    /**
     * Get the content type of the response.
     *
     * @return the content type, for example "text/html", or null.
     */
    String getContentType();

    /**
     * Add a cookie to the response.
     *
     * @param key   the cookie name
     * @param value the cookie value
     */
    void addCookie(String key, String value);
}
