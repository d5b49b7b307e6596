/* Stand-in for Oracle Service Bus's message processor: runs a proxy service's request through its router. */
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.context.MessageContext;

public class MessageProcessor {

    /**
     * Sends the request body to the router's business service; its response becomes the body. A
     * failure goes to the system error handler.
     */
    public static void processRequest(RouterContext context) throws PipelineException {
        MessageContext message = context.getMessageContext();
        RouterCallback callback = new RouterCallback(message);
        try {
            context.getRouter().getService().send(message.getBody(), callback);
            if (callback.error != null) {
                throw new PipelineException(callback.error);
            }
        } catch (PipelineException e) {
            systemErrorHandler(context, e);
        }
    }

    /** Answers the caller with a fault in place of a response. */
    private static void systemErrorHandler(RouterContext context, PipelineException exception) throws PipelineException {
        context.getMessageContext().setFault(exception.getMessage());
    }
}
