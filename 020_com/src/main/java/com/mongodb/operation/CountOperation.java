/*
 * Records a "count" metric for the collection of the namespace stored at construction and the
 * server of the binding's read source, then returns the original count.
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

@Weave(type = MatchType.BaseClass)
public abstract class CountOperation implements AsyncReadOperation<Long>, ReadOperation<Long> {
    @NewField
    private static final String OP_COUNT = "count";

    @NewField
    private final MongoNamespace newNamespace;

    public CountOperation(final MongoNamespace namespace) {
        this.newNamespace = namespace;
    }

    @Override
    @Trace(leaf = true)
    public Long execute(final ReadBinding binding) {
        // Any Throwable is logged at FINER and does not stop the count. This includes a
        // NullPointerException from a null namespace.
        try {
            Mongodb3DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), binding.getReadConnectionSource(), newNamespace.getCollectionName(), OP_COUNT);
        } catch (Throwable throwable) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 mongoCollection count traceMethod error: {0}", throwable.getMessage());
        }
        // The Long comes from Weaver.callOriginal(), so this code does not change the count
        // result.
        return Weaver.callOriginal();
    }
}
