package com.blueware.api.agent;

/**
 * Aggregates metrics outside of transactions.
 */
public interface MetricAggregator
{
}
