/* Stand-in for Oracle Service Bus's outbound transport message context: a business service's response. */
package com.bea.wli.sb.transports;

import com.bea.wli.sb.sources.Source;

public interface OutboundTransportMessageContext {
    Source getMessage();
}
