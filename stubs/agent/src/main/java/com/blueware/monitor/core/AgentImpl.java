/* Stand-in for the agent's core: the agent object, its config and its async API. */
package com.blueware.monitor.core;

import com.blueware.api.agent.Config;
import com.blueware.api.agent.Logger;
import com.blueware.api.agent.MetricAggregator;
import com.blueware.monitor.bridge.Agent;
import com.blueware.monitor.bridge.AsyncApi;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.bridge.Transaction;

/**
 * The one agent object.
 */
final class AgentImpl implements Agent, Config, MetricAggregator, AsyncApi
{
    @Override
    public Transaction getTransaction()
    {
        return Core.current();
    }

    @Override
    public TracedMethod getTracedMethod()
    {
        return Core.tracedMethod(Core.state().tx);
    }

    @Override
    public Transaction getEnterTransaction()
    {
        return Core.enterTransaction();
    }

    @Override
    public Logger getLogger()
    {
        return Core.LOG;
    }

    @Override
    public Config getConfig()
    {
        return this;
    }

    @Override
    public MetricAggregator getMetricAggregator()
    {
        return this;
    }

    @Override
    public boolean isTierNameExists()
    {
        return false;
    }

    /**
     * @return the system property converted to the default's type (Boolean, Integer, Long or
     *         String), or the default when it is unset or does not convert.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue)
    {
        try
        {
            String value = key == null ? null : System.getProperty(key);
            if (value == null)
                return defaultValue;
            if (defaultValue instanceof Boolean)
                return (T) Boolean.valueOf(value.trim());
            if (defaultValue instanceof Integer)
                return (T) Integer.valueOf(value.trim());
            if (defaultValue instanceof Long)
                return (T) Long.valueOf(value.trim());
            return defaultValue == null || defaultValue instanceof String ? (T) value : defaultValue;
        }
        catch (RuntimeException e)
        {
            return defaultValue;
        }
    }

    @Override
    public void suspendAsync(Object asyncContext)
    {
        Core.suspend(asyncContext);
    }

    @Override
    public void resumeAsync(Object asyncContext)
    {
        Core.resume(asyncContext);
    }

    @Override
    public void completeAsync(Object asyncContext)
    {
        Core.complete(asyncContext);
    }
}
