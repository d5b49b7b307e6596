/*
 * Records a Memcached datastore metric for a traced call and does nothing when the config value
 * "xmemcache.enable" (default true) is false. Any exception raised while checking that value or
 * collecting the metric is logged at FINEST and swallowed, so metric recording never fails the
 * caller.
 */
package com.bw.monitor.transform.metrics;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.DatastoreMetrics;

import java.util.Map;
import java.util.logging.Level;

public class XMemcachedDatastoreMetrics {
    /**
     * Joins the strings with d between them, e.g. ("/", "Memcached", "get") gives "Memcached/get";
     * at least one string is required, since strings[0] is read unconditionally.
     */
    public String composition(String d, String... strings) {
        StringBuilder sb = new StringBuilder(strings[0]);

        for(int i = 1; i < strings.length; ++i) {
            sb = sb.append(d).append(strings[i]);
        }

        return sb.toString();
    }

    public static Map<Integer, String> opmap;
    public static final String OP_GETMULTI = "getmulti";

    public static final String METRIC_NAMESPACE = "Memcached";

    public static boolean isMemcacheEnabled() {
        // The cast unboxes the stored value, so a non-Boolean value throws here, and instrument
        // catches that.
        return (boolean)OneApm.getAgent().getConfig().getValue("xmemcache.enable", true);
    }

    public static void instrument(TracedMethod method, String op, String host, int port) {
        try {
            if (!isMemcacheEnabled()) {
                return;
            }
            // A new metrics object is built on each call, under the "Memcached" namespace.
            DatastoreMetrics metrics = new DatastoreMetrics(METRIC_NAMESPACE, false);
            metrics.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(), method, host, port, null, op);
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "xmemcache add traceMethod error: {0}", new Object[]{e.getMessage()});
        }
    }

    public static final String delimiter = "/";
}
