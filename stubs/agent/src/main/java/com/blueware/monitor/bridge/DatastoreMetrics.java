/* Stand-in for the agent's bridge: names a traced method as a datastore call. */
package com.blueware.monitor.bridge;

/**
 * Datastore metric names for one product, such as "Redis" or "MongoDB".
 */
public class DatastoreMetrics
{
    private final String product;

    /**
     * @param product the datastore product that labels every name.
     * @param flag    unused by the stand-in.
     */
    public DatastoreMetrics(String product, boolean flag)
    {
        this.product = product;
    }

    /**
     * Names {@code method} {@code Datastore/operation/<product>/<operation>} and adds the statement,
     * instance, all and allWeb or allOther rollups. Never throws.
     */
    public void collectDatastoreMetrics(Transaction tx, com.blueware.api.agent.TracedMethod method, String host,
            Integer port, String collection, String operation)
    {
        try
        {
            if (method == null)
                return;
            String name = "Datastore/operation/" + product + "/" + operation;
            method.setMetricName(name);
            method.addRollupMetricName(name);
            if (collection != null)
                method.addRollupMetricName("Datastore/statement/" + product + "/" + collection + "/" + operation);
            method.addRollupMetricName("Datastore/instance/" + product + "/" + (host == null ? "unknown" : host) + "/"
                    + (port == null ? "unknown" : port));
            method.addRollupMetricName("Datastore/" + product + "/all");
            method.addRollupMetricName("Datastore/all");
            String kind = tx != null && tx.isWebTransaction() ? "allWeb" : "allOther";
            method.addRollupMetricName("Datastore/" + product + "/" + kind);
            method.addRollupMetricName("Datastore/" + kind);
        }
        catch (Throwable e)
        {
            // never reaches the datastore call
        }
    }
}
