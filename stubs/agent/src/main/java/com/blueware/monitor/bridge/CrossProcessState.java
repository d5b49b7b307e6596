/* Stand-in for the agent's bridge: cross-process metadata of a transaction. */
package com.blueware.monitor.bridge;

import com.blueware.api.agent.InboundHeaders;
import com.blueware.api.agent.OutboundHeaders;
import com.blueware.api.agent.TracedMethod;

/**
 * Cross-process metadata is an opaque String; callers frame it themselves.
 */
public interface CrossProcessState
{
    /**
     * @return this transaction's metadata, or null outside a transaction.
     */
    String getRequestMetadata();

    void processRequestMetadata(String metadata);

    void processOutboundRequestHeaders(OutboundHeaders headers);

    void processOutboundRequestHeaders(OutboundHeaders headers, String metricName);

    void processOutboundResponseHeaders(OutboundHeaders headers, long contentLength);

    void processInboundResponseHeaders(InboundHeaders headers, TracedMethod tracedMethod, String host, String uri,
            boolean external);
}
