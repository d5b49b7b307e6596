/*
 * Records a datastore metric for each write that goes through executeWriteOperation, then runs the
 * original write. The operation's class picks the operation name, the collection's DB supplies the
 * Mongo server address, and getName() supplies the collection. Both the caller and the helper
 * catch and log their own exceptions, so a failure while recording does not stop the write.
 */
package com.mongodb;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.TracedMethod;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.DatastoreMetrics;
import com.mongodb.operation.BaseWriteOperation;
import com.mongodb.operation.DeleteOperation;
import com.mongodb.operation.InsertOperation;
import com.mongodb.operation.UpdateOperation;

import java.util.logging.Level;

@Weave
public abstract class DBCollection {

    @NewField
    private static final DatastoreMetrics DS_METRICS = new DatastoreMetrics("MongoDB", true);

    @NewField
    private static final String OP_INSERT = "insert";

    @NewField
    private static final String OP_UPDATE = "update";

    @NewField
    private static final String OP_REMOVE = "remove";

    @Trace(leaf = true)
    WriteResult executeWriteOperation(BaseWriteOperation operation) {

        try {
            // Stays empty when the operation is none of the three known types, so such a write is
            // still recorded, with an empty operation name.
            String operationName = "";
            if (operation instanceof DeleteOperation) {
                operationName = OP_REMOVE;
            } else if (operation instanceof InsertOperation) {
                operationName = OP_INSERT;
            } else if (operation instanceof UpdateOperation) {
                operationName = OP_UPDATE;
            }
            this.instrument(OneApm.getAgent().getTracedMethod(), operationName, this.getDB());
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 add traceMethod error: {0}", e.getMessage());
        }
        // Reached after any Exception from recording has been logged; the write's result comes
        // from Weaver.callOriginal().
        return Weaver.callOriginal();
    }

    private void instrument(TracedMethod tracedMethod, String operation, DB database) {
        try {
            // The server is read from the DB's Mongo client via getAddress(). Any Exception on
            // this chain, including a NullPointerException from a null link, is logged at FINEST
            // and no metric is recorded.
            ServerAddress address = database.getMongo().getAddress();
            String host = address.getHost();
            int port = address.getPort();
            DS_METRICS.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(), tracedMethod, host, port, this.getName(), operation);
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "mongoDB add traceMethod error: {0}", e.getMessage());
        }
    }

    public abstract String getName();

    public abstract DB getDB();
}
