/* Stand-in for the agent's core: what one ended transaction recorded. */
package com.blueware.monitor.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ended transaction. The lists are unmodifiable copies in the order things happened.
 */
public final class TransactionRecord
{
    public final String name;
    public final boolean web;
    public final String guid;
    public final List<String> metrics;
    public final List<String> rollups;
    public final List<String> errors;
    public final Map<String, String> params;
    public final List<String> sql;
    public final List<String> inbound;
    public final List<String> outbound;

    TransactionRecord(Tx tx)
    {
        name = tx.name;
        web = tx.web;
        guid = tx.guid;
        metrics = copy(tx.metrics);
        rollups = copy(tx.rollups);
        errors = copy(tx.errors);
        synchronized (tx.params)
        {
            params = Collections.unmodifiableMap(new LinkedHashMap<String, String>(tx.params));
        }
        sql = copy(tx.sql);
        inbound = copy(tx.inbound);
        outbound = copy(tx.outbound);
    }

    private static List<String> copy(List<String> list)
    {
        synchronized (list)
        {
            return Collections.unmodifiableList(new ArrayList<String>(list));
        }
    }

    /**
     * @return the line printed on stderr when the transaction ended.
     */
    @Override
    public String toString()
    {
        return "[agent] transaction name=" + name + " web=" + web + " guid=" + guid + " metrics=" + metrics
                + " rollups=" + rollups + " errors=" + errors + " params=" + params + " sql=" + sql
                + " inbound=" + inbound + " outbound=" + outbound;
    }
}
