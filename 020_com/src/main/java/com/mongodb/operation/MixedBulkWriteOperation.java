/*
 * Records one metric per bulk write, then runs the original bulk write. The metric is named after
 * the kind of the first request and keyed by the write source's server and by the collection from
 * getNamespace(). The request list and the namespace are both read through abstract getters.
 */
package com.mongodb.operation;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.bw.monitor.transform.metrics.Mongodb3DatastoreMetrics;
import com.mongodb.MongoNamespace;
import com.mongodb.binding.WriteBinding;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.bulk.DeleteRequest;
import com.mongodb.bulk.InsertRequest;
import com.mongodb.bulk.UpdateRequest;
import com.mongodb.bulk.WriteRequest;

import java.util.List;
import java.util.logging.Level;

@Weave(type = MatchType.BaseClass)
public abstract class MixedBulkWriteOperation implements AsyncWriteOperation<BulkWriteResult>,
        WriteOperation<BulkWriteResult> {

    @NewField
    private static final String OP_INSERT = "insert";

    @NewField
    private static final String OP_UPDATE = "update";

    @NewField
    private static final String OP_REMOVE = "remove";

    /**
     * Used when the first request is none of insert, update or delete.
     */
    @NewField
    private static final String OP_UNKNOWN = "unknown";

    @Override
    @Trace(leaf = true)
    public BulkWriteResult execute(final WriteBinding binding) {
        try {
            String operationName;
            // Only the first request sets the name, so a bulk of [insert, delete] is recorded as a
            // single "insert". An empty list makes get(0) throw, which is logged below, and no
            // metric is recorded.
            WriteRequest request = getWriteRequests().get(0);
            if (request instanceof InsertRequest) {
                operationName = OP_INSERT;
            } else if (request instanceof UpdateRequest) {
                operationName = OP_UPDATE;
            } else if (request instanceof DeleteRequest) {
                operationName = OP_REMOVE;
            } else {
                operationName = OP_UNKNOWN;
            }
            Mongodb3DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), binding.getWriteConnectionSource(), getNamespace().getCollectionName(),
                    operationName);
        } catch (Throwable e) {
            // Catching Throwable keeps an IndexOutOfBoundsException or a lookup error from
            // reaching the caller; the original bulk write runs afterwards either way.
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 mongoCollection execute traceMethod error: {0}", e.getMessage());
        }
        return Weaver.callOriginal();
    }

    public abstract List<? extends WriteRequest> getWriteRequests();

    public abstract MongoNamespace getNamespace();
}
