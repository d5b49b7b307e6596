/* Stand-in for Oracle Service Bus's message source: a message's content; toString() gives its XML. */
package com.bea.wli.sb.sources;

public interface Source {
}
