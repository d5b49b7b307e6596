/* Stand-in for Oracle Service Bus's router context: the router and the message of one request. */
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.context.MessageContext;

public class RouterContext {
    private final Router router;
    private final MessageContext messageContext;

    public RouterContext(Router router, MessageContext messageContext) {
        this.router = router;
        this.messageContext = messageContext;
    }

    public Router getRouter() {
        return router;
    }

    public MessageContext getMessageContext() {
        return messageContext;
    }
}
