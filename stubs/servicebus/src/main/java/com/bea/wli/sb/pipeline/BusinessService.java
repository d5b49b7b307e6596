/* Stand-in for Oracle Service Bus's business service: where a router sends a request; it answers through the callback. */
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.sources.Source;

public interface BusinessService {
    void send(Source message, RouterCallback callback) throws PipelineException;
}
