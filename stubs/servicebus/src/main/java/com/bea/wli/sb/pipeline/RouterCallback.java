/* Stand-in for Oracle Service Bus's router callback: receives a business service's response or error. */
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.transports.OutboundTransportMessageContext;

public class RouterCallback {
    private final MessageContext message;
    String error;

    RouterCallback(MessageContext message) {
        this.message = message;
    }

    /** The response becomes the message's body. */
    public void onReceiveResponse(OutboundTransportMessageContext ctx) {
        message.setBody(ctx.getMessage());
    }

    /** Keeps the error for the pipeline, which then fails. */
    public void onError(OutboundTransportMessageContext ctx, String errorCode, String errorMessage) {
        error = errorCode + ": " + errorMessage;
    }
}
