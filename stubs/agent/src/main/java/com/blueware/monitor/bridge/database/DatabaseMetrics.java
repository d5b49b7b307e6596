/* Stand-in for the agent's bridge: names the current traced method after the SQL it runs. */
package com.blueware.monitor.bridge.database;

import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.core.Core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL metrics.
 */
public final class DatabaseMetrics
{
    private static final Pattern OPERATION = Pattern.compile("^\\W*(\\w+)");
    private static final Pattern TABLE = Pattern.compile("\\b(?:from|into|update)\\s+([\\w.$`\"\\[\\]]+)",
            Pattern.CASE_INSENSITIVE);

    private DatabaseMetrics()
    {
    }

    /**
     * Names the current traced method {@code Datastore/statement/<vendor>/<table>/<operation>}, adds
     * its rollups and records the statement in the transaction. Never throws.
     *
     * @param factory the connection's factory, or null.
     * @param sql     the SQL.
     * @param params  the statement's parameters, or null; unused.
     */
    public static void noticeSql(ConnectionFactory factory, String sql, Object... params)
    {
        try
        {
            if (sql == null)
                return;
            Matcher m = OPERATION.matcher(sql);
            String operation = m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "other";
            m = TABLE.matcher(sql);
            String table = m.find() ? m.group(1).replaceAll("[`\"\\[\\]]", "") : "other";
            String vendor = factory == null ? JdbcUtils.getDbVendor(null).getName()
                    : factory.getDatabaseVendor().getName();
            String kind = AgentBridge.getAgent().getTransaction().isWebTransaction() ? "allWeb" : "allOther";
            TracedMethod tm = AgentBridge.getAgent().getTracedMethod();
            tm.setMetricName("Datastore/statement/" + vendor + "/" + table + "/" + operation);
            tm.addRollupMetricName("Datastore/operation/" + vendor + "/" + operation);
            tm.addRollupMetricName("Datastore/" + vendor + "/all");
            tm.addRollupMetricName("Datastore/all");
            tm.addRollupMetricName("Datastore/" + vendor + "/" + kind);
            tm.addRollupMetricName("Datastore/" + kind);
            Core.addSql(vendor + " " + operation + " " + table + " url=" + (factory == null ? null : factory.getUrl())
                    + " user=" + (factory == null ? null : factory.getUser()) + ": " + sql);
        }
        catch (Throwable e)
        {
            // never reaches the driver call
        }
    }
}
