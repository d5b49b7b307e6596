/*
 * Records a "find" metric for each synchronous execute, then returns the original cursor. The
 * metric is keyed by the server of the binding's read connection source and by the collection from
 * the namespace saved by the constructor.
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

import java.util.logging.Level;

import org.bson.codecs.Decoder;

@Weave(type = MatchType.BaseClass)
public abstract class FindOperation<T> implements AsyncReadOperation<AsyncBatchCursor<T>>, ReadOperation<BatchCursor<T>> {
    @NewField
    private static final String OP_FIND = "find";

    @NewField
    private final MongoNamespace newNamespace;

    /**
     * Only the namespace is saved; the decoder is not read here.
     */
    public FindOperation(final MongoNamespace namespace, final Decoder<T> decoder) {
        this.newNamespace = namespace;
    }

    @Override
    @Trace(leaf = true)
    public BatchCursor<T> execute(final ReadBinding binding) {
        // If the source or its server description cannot be obtained, the Throwable is logged at
        // FINER, no metric is recorded, and the find still runs.
        try {
            // The read connection source is requested once for host and port, then released.
            Mongodb3DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), binding.getReadConnectionSource(),
                    newNamespace.getCollectionName(), OP_FIND);
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 mongoCollection find traceMethod error: {0}", e.getMessage());
        }
        return Weaver.callOriginal();
    }
}
