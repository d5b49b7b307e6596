package com.blueware.api.agent;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Map;

/**
 * Request view of an inbound HTTP call, extending InboundHeaders and redeclaring getHeader so its
 * null-when-absent result is stated here. Callers must handle the documented empty and null
 * results. getParameterNames returns an empty Enumeration, never null, when there are no
 * parameters. getParameterValues returns null for an absent parameter and a one-element array for
 * a single value. getRemoteUser and getUserPrincipal return null for an unauthenticated user.
 * getCookieValue, getAttribute and getRequestURI may return null. getRequestURL returns a
 * StringBuffer without the query string, so a caller can append parameters to it. The session and
 * cookie methods return Maps; whether those Maps are copies is not stated here.
 */
public interface Request extends InboundHeaders
{
    /**
     * The latter part of the Request-URL.  This includes the path and file portions but
     * does not include the scheme, network location, or fragment identifier.  If a scheme and
     * network location are present, the request URI should be a subset of the Request-URL.
     *
     * @return the request URI or null if it is unavailable.
     */
    String getRequestURI();

    /**
     * Returns the login of the user making this request, if authentication has been performed.
     *
     * @return the login of the user making the request, or <code>null</code> if the user has not been authenticated.
     */
    String getRemoteUser();

    /**
     * Returns an Enumeration of String objects containing the names of the parameters contained in this request object.
     * If the request has no parameters, the method returns an empty Enumeration.
     * <p/>
     * If the presentation method is POST and the content type is application/x-www-form-urlencoded, the parameter values
     * is automatically read.
     *
     * @return an Enumeration of String objects, each String containing the name of a request parameter; or an empty Enumeration if the request has no parameters.
     */
    Enumeration<?> getParameterNames();

    /**
     * Returns an array of String objects containing all of the values the given request parameter has,
     * or null if the parameter does not exist.If the parameter has a single value,
     * the array has a length of 1.
     *
     * @param name a String containing the name of the parameter whose value is requested.
     * @return an array of String objects containing the parameter's values.
     */
    String[] getParameterValues(String name);

    /**
     * Returns the value of the named attribute as an Object, or null if no attribute of the given name exists.
     *
     * @param name a String specifying the name of the attribute.
     * @return an Object containing the value of the attribute, or null if the attribute does not exist.
     */
    Object getAttribute(String name);

    /**
     * Get the value of the named cookie from the request.  Returns null if the cookie
     * could not be found.
     *
     * @param cookie the name of the cookie
     * @return the value of the cookie, or null if it could not be found
     */
    String getCookieValue(String cookie);

    /**
     * Returns the name of the HTTP method with which this request was made.
     * Example: GET, POST, or PUT
     *
     * @return a String specifying the name of the method with which this request was made.
     */
    String getMethod();

    /**
     * Get an enumeration of names of headers
     *
     * @return Enumeration containing header names as String
     */
    Enumeration<?> getHeaderNames();

    /**
     * Get the value of the named header.
     *
     * @param name the name of the header
     * @return A String containing the value of the header, or null
     *         if the request does not have a header of that name
     */
    @Override
    String getHeader(String name);

    /**
     * Reconstructs the URL the client used to make the request.
     * The returned URL contains a protocol, server name, port number,
     * and server path, but it does not include query string parameters.
     * Because this method returns a StringBuffer, not a string, you can modify the URL easily,
     * for example, to append query parameters. This method is useful for creating redirect messages and for reporting errors.
     *
     * @return A StringBuffer containing the complete URL.
     */
    StringBuffer getRequestURL();

    /**
     * Returns the Internet Protocol (IP) address of the client that sent the request.
     *
     * @return A String containing the IP address of the client that sent the request
     */
    String getRemoteAddr();

    /**
     * Returns the fully qualified name of the client that sent the request.
     *
     * @return A String containing the fully qualified name of the client that sent the request
     */
    String getRemoteHost();

    /**
     * Returns the id of the active session
     *
     * @return A String containing the id of the active session
     */
    String getSessionId();

    /**
     * Returns a Principal object containing the name of the current authenticated user.
     * If the user has not been authenticated, the method returns null.
     *
     * @return a Principal containing the name of the user making this request; null if the user has not been authenticated
     */
    Principal getUserPrincipal();

    /**
     * Returns a Map object containing the attributes of the session.
     *
     * @return a Map containing the attributes of the session
     */
    Map<String, Object> getSessionAttribute();

    /**
     * Returns a Map object containing the cookies parameters
     *
     * @return a Map object containing the cookies parameters
     */
    Map<String, String> getCookieValues();

}
