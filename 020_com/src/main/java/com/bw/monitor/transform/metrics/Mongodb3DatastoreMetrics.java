package com.bw.monitor.transform.metrics;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.DatastoreMetrics;
import com.mongodb.ServerAddress;
import com.mongodb.binding.ConnectionSource;

import java.util.logging.Level;

/**
 * mongoDB 3.0 外部调用的所有链路
 */
public class Mongodb3DatastoreMetrics {

    /**
     * One shared metrics collector for every MongoDB call routed through this helper; the product
     * name "MongoDB" labels all of them.
     */
    private static final DatastoreMetrics DS_METRICS = new DatastoreMetrics("MongoDB", true);
    /**
     * Swallows any exception from metrics collection so a recording failure never reaches the
     * driver call being traced.
     */
    public static void instrument(TracedMethod tracedMethod, String host, int port, String collectionName, String operation) {
        try {
            DS_METRICS.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(), tracedMethod, host, port, collectionName, operation);
        }catch (Exception e){
            OneApm.getAgent().getLogger().log(Level.FINEST, "MongoCollection add traceMethod error: {0}", e.getMessage());
        }
    }

    /**
     * Records the call against the server of a connection source taken for it, which is released
     * once its address is read; a failed lookup reaches the caller.
     */
    public static void instrument(TracedMethod tracedMethod, ConnectionSource source, String collectionName, String operation) {
        ServerAddress address = source.getServerDescription().getAddress();
        source.release();
        instrument(tracedMethod, address.getHost(), address.getPort(), collectionName, operation);
    }

}
