/* Stand-in for the agent's bridge: the agent's private stores used by some parts. */
package com.blueware.monitor.bridge;

import com.blueware.api.agent.InboundHeaders;

import java.io.InputStream;

/**
 * Small keyed stores and lookups; none of them throws.
 */
public interface PrivateApi
{
    boolean ignoreEjb(String className, String methodName);

    String getHeaderValue(Object key);

    void setHeaderValue(Object key, String value);

    void setAppServerPort(int port);

    void setServerInfo(String name, String version);

    void setInstanceName(String name);

    void cacheBesRequestMetadata(Object decoded);

    String getBesTcpRequestMetadata(Object[] args);

    void setBesHttpMethodName(Object skeleton, String methodName);

    String getBesHttpMethodName(Object skeleton);

    InboundHeaders getBesHttpInboundHeaders(InputStream in);

    String getBesEjbHomeName(Object home);

    void setBesRequestMetadata(Object outgoing);

    void removeRedisDB(int client);

    void setRedisDB(int client, String db);

    Object getContexts(Object stream);

    String getEjbClassName(Object methodDescriptor);

    String getRequestMetadata(Object inboundRequest);
}
