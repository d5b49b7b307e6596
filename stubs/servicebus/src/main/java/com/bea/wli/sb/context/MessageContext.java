/* Stand-in for Oracle Service Bus's message context: a message's body, header and fault. */
package com.bea.wli.sb.context;

import com.bea.wli.sb.sources.Source;

public class MessageContext {
    private Source body;
    private final Source header;
    private String fault;

    public MessageContext(Source body, Source header) {
        this.body = body;
        this.header = header;
    }

    public Source getBody() {
        return body;
    }

    public void setBody(Source body) {
        this.body = body;
    }

    public Source getHeader() {
        return header;
    }

    public String getFault() {
        return fault;
    }

    public void setFault(String fault) {
        this.fault = fault;
    }
}
