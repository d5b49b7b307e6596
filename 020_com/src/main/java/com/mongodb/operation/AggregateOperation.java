/*
 * Records an "aggregate" datastore metric before running the original execute. The metric is keyed
 * by the server of the binding's read connection source and by the collection of the namespace.
 * The woven constructor keeps that namespace in newNamespace so execute can read the collection
 * name later.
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
import com.mongodb.async.AsyncBatchCursor;
import com.mongodb.binding.ReadBinding;

import java.util.List;
import java.util.logging.Level;

import org.bson.BsonDocument;
import org.bson.codecs.Decoder;

@Weave(type = MatchType.BaseClass)
public abstract class AggregateOperation<T> implements AsyncReadOperation<AsyncBatchCursor>, ReadOperation<BatchCursor<T>> {
    @NewField
    private static final String OP_AGGREGATE = "aggregate";

    @NewField
    private final MongoNamespace newNamespace;

    /**
     * Only the namespace is kept; the pipeline and the decoder are not read here.
     */
    public AggregateOperation(final MongoNamespace namespace, final List<BsonDocument> pipeline, final Decoder<T> decoder) {
        this.newNamespace = namespace;
    }

    @Override
    @Trace(leaf = true)
    public BatchCursor<T> execute(final ReadBinding binding) {
        // Catching Throwable means even an Error from the source lookup or its release is logged
        // at FINER and does not fail the aggregate.
        try {
            // The read connection source is fetched once for host and port, then released.
            Mongodb3DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), binding.getReadConnectionSource(), newNamespace.getCollectionName(), OP_AGGREGATE);
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 mongoCollection aggregate traceMethod error: {0}", e.getMessage());
        }
        return Weaver.callOriginal();
    }
}
