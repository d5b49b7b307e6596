/*
 * Assigns metric names to a traced Redis call: the operation-specific name becomes the method's
 * own metric and also a rollup, and further rollups count the call under Redis-wide and
 * datastore-wide totals. The transaction's web flag picks either the web pair or the other pair of
 * totals, so each call lands in one of the two splits.
 */
package com.bw.monitor.transform.metrics;

import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.Transaction;

import java.text.MessageFormat;

public class JedisDatastoreMetrics {
    public static final String METRIC_NAMESPACE = "Datastore/Redis";
    public static final String ALL = "Datastore/all";
    public static final String ALL_WEB = "Datastore/allWeb";
    public static final String ALL_OTHER = "Datastore/allOther";
    public static final String REDIS_ALL = "Datastore/Redis/all";
    public static final String REDIS_ALL_WEB = "Datastore/Redis/allWeb";
    public static final String REDIS_ALL_OTHER = "Datastore/Redis/allOther";
    public static final String OPERATION_METRIC = "Datastore/operation/Redis/{0}";
    private String dbVendor;

    public JedisDatastoreMetrics(String dbVendor) {
        this.dbVendor = dbVendor;
    }

    public void collectDatastoreMetrics(Transaction tx, TracedMethod method, String collection, String operation, String host, String port) {
        // For operation "get", MessageFormat fills {0} to give Datastore/operation/Redis/get, used
        // as the scoped name here and as a rollup on the next line.
        method.setMetricName(new String[] { MessageFormat.format("Datastore/operation/Redis/{0}", new Object[] { operation }) });
        method.addRollupMetricName(new String[] { MessageFormat.format("Datastore/operation/Redis/{0}", new Object[] { operation }) });
        // These two totals are added for every call, whatever the transaction type.
        method.addRollupMetricName(new String[] { "Datastore/Redis/all" });
        method.addRollupMetricName(new String[] { "Datastore/all" });
        if (tx.isWebTransaction()) {
            method.addRollupMetricName(new String[] { "Datastore/Redis/allWeb" });
            method.addRollupMetricName(new String[] { "Datastore/allWeb" });
        } else {
            method.addRollupMetricName(new String[] { "Datastore/Redis/allOther" });
            method.addRollupMetricName(new String[] { "Datastore/allOther" });
        }
    }
}
