/*
 * Records a "mapReduceWithInline" metric, then returns the original cursor. The metric uses the
 * server of the binding's read connection source and the collection of the namespace kept at
 * construction.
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
import com.mongodb.binding.ReadBinding;

import java.util.logging.Level;

import org.bson.BsonJavaScript;
import org.bson.codecs.Decoder;

@Weave(type = MatchType.BaseClass)
public abstract class MapReduceWithInlineResultsOperation<T> implements AsyncReadOperation<MapReduceAsyncBatchCursor<T>>,
        ReadOperation<MapReduceBatchCursor<T>> {

    @NewField
    private static final String OP_MAP_REDUCE_WITH_INLINE = "mapReduceWithInline";

    @NewField
    private final MongoNamespace newNamespace;

    /**
     * Only namespace is stored in newNamespace; the map and reduce functions and the decoder are
     * not read here.
     */
    public MapReduceWithInlineResultsOperation(final MongoNamespace namespace, final BsonJavaScript mapFunction,
                                               final BsonJavaScript reduceFunction, final Decoder<T> decoder) {
        this.newNamespace = namespace;
    }

    @Override
    @Trace(leaf = true)
    public MapReduceBatchCursor<T> execute(final ReadBinding binding) {
        // The read source is used because this execute takes a ReadBinding. Lookup problems are
        // caught as Throwable, logged at FINER, and do not stop the map-reduce.
        try {
            Mongodb3DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), binding.getReadConnectionSource(),
                    newNamespace.getCollectionName(), OP_MAP_REDUCE_WITH_INLINE);
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 mongoCollection mapReduceWithInline traceMethod error: {0}",
                    e.getMessage());
        }
        // The cursor from Weaver.callOriginal() is returned unchanged.
        return Weaver.callOriginal();
    }
}
