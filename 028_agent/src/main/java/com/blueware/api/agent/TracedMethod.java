package com.blueware.api.agent;

/**
 * setMetricName takes varargs parts that form one metric name, while addRollupMetricName adds
 * further rollup names. setThreadTraceRef stores an int reference into the thread trace table.
 */
public interface TracedMethod
{
    /**
     * return the current metric Name of traced method.
     *
     * @return the current metric Name of traced method.
     */
    String getMetricName();

    /**
     * set the metric Name of traced method.
     *
     * @param metricNames varargs(variable argument lists) forming the metric Name
     */
    void setMetricName(String... metricNames);

    /**
     * add rolled up metric Names
     *
     * @param metricNames varargs of rolled up metric Names
     */
    void addRollupMetricName(String... metricNames);

    /**
     * Set a reference to a stack trace in the thread trace table.
     *
     * @param ref a reference to the stack trace in the thread trace table
     */
    void setThreadTraceRef(int ref);
}
