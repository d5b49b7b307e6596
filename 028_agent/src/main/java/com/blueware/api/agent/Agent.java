package com.blueware.api.agent;

/**
 * 此接口定义了agent提供的可供调用。
 */
public interface Agent
{

    /**
     * Returns the currently executing traced method, if there was one.
     * There is no currently executing traced method if the current Transaction has been re-dispatched asynchronously to
     * another tier and has not yet been resumed in the traced method on that tier.
     *
     * @return <code>null</code> if there is no Dispatcher Transaction, or the traced method if there is.
     */
    TracedMethod getTracedMethod();

    /**
     * Returns the current Transaction.
     *
     * @return <code>null</code> if there is no current Transaction, or the current Transaction.
     */
    Transaction getTransaction();

    /**
     * Returns the Logger instance.
     *
     * @return <code>null</code> if there is no a Logger instance, or the Logger instance.
     */
    Logger getLogger();

    /**
     * Returns the agent's Config; unlike the other accessors here, nothing is stated about a null
     * result, so callers should not assume one.
     */
    Config getConfig();

    /**
     * @return <code>null</code> if there is no MetricAggregator instance, or the MetricAggregator instance.
     */
    MetricAggregator getMetricAggregator();

    /**
     * Reports whether a tier name exists; the result is a plain boolean, so there is no null case
     * to handle.
     */
    boolean isTierNameExists();
}
