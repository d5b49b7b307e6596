/*
 * Records an "aggregateToCollection" metric before the original execute runs. The metric is keyed
 * by the server of the binding's write connection source and by the collection of the namespace
 * passed to the constructor.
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

import java.util.List;
import java.util.logging.Level;

import org.bson.BsonDocument;

@Weave(type = MatchType.BaseClass)
public abstract class AggregateToCollectionOperation implements AsyncWriteOperation<Void>, WriteOperation<Void> {

    @NewField
    private static final String OP_AGGREGATE_TO_COLLECTION = "aggregateToCollection";

    @NewField
    private final MongoNamespace newNamespace;

    /**
     * Keeps the namespace for execute; the pipeline argument is not read here.
     */
    public AggregateToCollectionOperation(final MongoNamespace namespace, final List<BsonDocument> pipeline) {
        this.newNamespace = namespace;
    }

    @Override
    @Trace(leaf = true)
    public Void execute(final WriteBinding binding) {
        // The write source is requested only to read the server address, and the helper releases
        // it before the original code runs. Any Throwable on that path is logged at FINER and the
        // operation proceeds.
        try {
            Mongodb3DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), binding.getWriteConnectionSource(), newNamespace.getCollectionName(),
                    OP_AGGREGATE_TO_COLLECTION);
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 mongoCollection aggregateToCollection traceMethod error: {0}",
                    e.getMessage());
        }
        return Weaver.callOriginal();
    }
}
