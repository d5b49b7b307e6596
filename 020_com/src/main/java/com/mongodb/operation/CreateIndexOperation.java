/*
 * Records a "createIndex" metric against the server of the binding's write connection source and
 * the namespace's collection, then runs the original index creation.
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

import org.bson.BsonDocument;

@Weave(type = MatchType.BaseClass)
public abstract class CreateIndexOperation implements AsyncWriteOperation<Void>, WriteOperation<Void> {
    @NewField
    private static final String OP_CREATE_INDEX = "createIndex";

    @NewField
    private final MongoNamespace newNamespace;

    /**
     * The key document is not used; only the namespace is kept, for execute.
     */
    public CreateIndexOperation(final MongoNamespace namespace, final BsonDocument key) {
        this.newNamespace = namespace;
    }

    @Override
    @Trace(leaf = true)
    public Void execute(final WriteBinding binding) {
        // The metric call is made before callOriginal, so it happens whether or not the index
        // build later fails; errors from recording are logged at FINER and skipped.
        try {
            Mongodb3DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), binding.getWriteConnectionSource(), newNamespace.getCollectionName(), OP_CREATE_INDEX);
        } catch (Throwable throwable) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 mongoCollection createIndex traceMethod error: {0}", throwable.getMessage());
        }
        return Weaver.callOriginal();
    }

}
