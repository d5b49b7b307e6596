/* Stand-in for Oracle Service Bus's pipeline exception: a failed pipeline step. */
package com.bea.wli.sb.pipeline;

public class PipelineException extends Exception {
    private static final long serialVersionUID = 1L;

    public PipelineException(String message) {
        super(message);
    }
}
