/* Stand-in for the agent's bridge: suspend, resume and complete transactions keyed by an async context. */
package com.blueware.monitor.bridge;

/**
 * Async requests: the context object (by identity) keeps the transaction while no thread runs it.
 */
public interface AsyncApi
{
    void suspendAsync(Object asyncContext);

    void resumeAsync(Object asyncContext);

    void completeAsync(Object asyncContext);
}
