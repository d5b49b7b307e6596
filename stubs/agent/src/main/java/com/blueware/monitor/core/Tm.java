/* Stand-in for the agent's core: one traced method on a thread's stack. */
package com.blueware.monitor.core;

import com.blueware.monitor.bridge.TracedMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A traced method. Its metric name and rollup names go to its transaction when it exits.
 */
final class Tm implements TracedMethod
{
    /** The transaction it records into; changes when its thread adopts another transaction. */
    volatile Tx tx;
    final boolean leaf;
    final Tm parent;
    /** It started its transaction. */
    boolean starts;
    private volatile String name;
    final List<String> rollups = Collections.synchronizedList(new ArrayList<String>());

    Tm(Tx tx, String name, boolean leaf, Tm parent)
    {
        this.tx = tx;
        this.name = name;
        this.leaf = leaf;
        this.parent = parent;
    }

    @Override
    public String getMetricName()
    {
        return name;
    }

    /** Joins the parts with "/". */
    @Override
    public void setMetricName(String... parts)
    {
        if (!tx.noop && parts != null && parts.length > 0)
            name = Core.join(null, parts);
    }

    /** Each argument is one rollup name. */
    @Override
    public void addRollupMetricName(String... names)
    {
        for (int i = 0; !tx.noop && names != null && i < names.length; i++)
            if (names[i] != null)
                rollups.add(names[i]);
    }

    @Override
    public void setThreadTraceRef(int ref)
    {
    }

    @Override
    public TracedMethod getParentTracedMethod()
    {
        return parent;
    }

    @Override
    public void setMetricNameFormatInfo(String metricName, String transactionSegmentName, String host)
    {
        if (!tx.noop && metricName != null)
            name = metricName;
    }
}
