/* Stand-in for the agent's bridge: a traced method as the parts see it. */
package com.blueware.monitor.bridge;

/**
 * The bridge view of a traced method.
 */
public interface TracedMethod extends com.blueware.api.agent.TracedMethod
{
    /**
     * @return the traced method that called this one, or null.
     */
    TracedMethod getParentTracedMethod();

    /**
     * Sets the metric name to {@code metricName}; the other two arguments are informational.
     */
    void setMetricNameFormatInfo(String metricName, String transactionSegmentName, String host);
}
