/*
 * Records a "mapReduceToCollection" metric keyed by the write source's server, then runs the
 * original execute. The collection recorded comes from the namespace argument, not from the
 * collectionName argument.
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

import java.util.logging.Level;

import org.bson.BsonJavaScript;

@Weave(type = MatchType.BaseClass)
public abstract class MapReduceToCollectionOperation implements AsyncWriteOperation<MapReduceStatistics>,
        WriteOperation<MapReduceStatistics> {

    @NewField
    private static final String OP_MAP_REDUCE_TO_COLLECTION = "mapReduceToCollection";

    @NewField
    private final MongoNamespace newNamespace;

    /**
     * Of the four arguments only namespace is kept; the map and reduce functions and
     * collectionName are not read here.
     */
    public MapReduceToCollectionOperation(final MongoNamespace namespace, final BsonJavaScript mapFunction,
                                          final BsonJavaScript reduceFunction, final String collectionName) {
        this.newNamespace = namespace;
    }

    @Trace(leaf = true)
    @Override
    public MapReduceStatistics execute(final WriteBinding binding) {
        // The helper takes the write connection source and releases it, only to read host and
        // port. Any Throwable is logged at FINER, so the map-reduce still proceeds.
        try {
            Mongodb3DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), binding.getWriteConnectionSource(), newNamespace.getCollectionName(),
                    OP_MAP_REDUCE_TO_COLLECTION);
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 mongoCollection mapReduceToCollection traceMethod error: {0}",
                    e.getMessage());
        }
        // The statistics returned come from Weaver.callOriginal() unchanged.
        return Weaver.callOriginal();
    }
}
