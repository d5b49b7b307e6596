/*
 * Records a MongoDB datastore metric for one traced call. It reads the host and port from the DB's
 * Mongo connection, builds a bridge metrics recorder labelled "MongoDB", and passes it the current
 * transaction, the traced method, the collection and the operation.
 */
package com.bw.monitor.transform.metrics29;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.AgentBridge;
import com.mongodb.DB;
import com.mongodb.ServerAddress;

import java.util.logging.Level;

public class DatastoreMetrics {

    public static void instrument(TracedMethod tracedMethod, String collection, String operation, DB db) {
        try {
            ServerAddress serverAddress = db.getMongo().getAddress();
            String hostname = serverAddress.getHost();
            int port = serverAddress.getPort();

            com.blueware.monitor.bridge.DatastoreMetrics datastoreMetrics = new com.blueware.monitor.bridge.DatastoreMetrics("MongoDB", true);
            datastoreMetrics.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(), tracedMethod, hostname, port, collection, operation);
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "", new Object[0]);
        }
    }

}
