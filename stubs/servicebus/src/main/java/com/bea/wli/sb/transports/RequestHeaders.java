/* Stand-in for Oracle Service Bus's transport request headers. */
package com.bea.wli.sb.transports;

public interface RequestHeaders {
    /** @return the header's value, or null when absent. */
    Object getHeader(String name);
}
