/*
 * Weaves into DBCollection and its subclasses so that find, insert, update, remove and createIndex
 * each run the driver's own body through Weaver.callOriginal. Each then records a datastore metric
 * through DatastoreMetrics.instrument, using the collection name, an operation label and the
 * owning DB. All five methods are marked as leaf traces. A RuntimeException from the original body
 * is reported with OneApm.noticeError and rethrown unchanged, so callers see the same failure.
 */
package com.mongodb;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.bw.monitor.transform.metrics29.DatastoreMetrics;

import java.util.Iterator;

@Weave(type = MatchType.BaseClass)
public abstract class DBCollection {
    
    @NewField
    private static final String OP_FIND = "find";
    @NewField
    private static final String OP_INSERT = "insert";
    @NewField
    private static final String OP_UPDATE = "update";
    @NewField
    private static final String OP_REMOVE = "remove";
    @NewField
    private static final String OP_CREATE_INDEX = "createIndex";
    
    /**
     * Declared without bodies so the woven methods can call the target class's own getName and
     * getDB. The name becomes the metric's collection, and the DB supplies the host and port.
     */
    public abstract String getName();
    
    public abstract DB getDB();

    /**
     * The metric is taken as soon as the original returns its iterator, before the caller reads
     * any documents through it.
     */
    @Trace(leaf = true)
    public Iterator<DBObject> __find(DBObject ref, DBObject fields, int numToSkip, int batchSize, int limit, int options) throws MongoException
    {
        try {
            // If the original throws, instrument is skipped, so a failed call records only the
            // noticed error.
            Iterator<DBObject> result = Weaver.callOriginal();
            DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), getName(), OP_FIND, getDB());
            return result;
        } catch (RuntimeException mongoException) {
            OneApm.noticeError(mongoException);
            throw mongoException;
        }
    }

    @Trace(leaf = true)
    public WriteResult insert(final DBObject[] arr, final WriteConcern concern) throws MongoException
    {
        try {
            WriteResult writeResult = Weaver.callOriginal();
            DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), getName(), OP_INSERT, getDB());
            return writeResult;
        } catch (RuntimeException mongoException) {
            OneApm.noticeError(mongoException);
            throw mongoException;
        }
    }

    @Trace(leaf = true)
    public WriteResult update(DBObject query, DBObject o, boolean upsert, boolean multi, WriteConcern concern) throws MongoException
    {
        try {
            WriteResult writeResult = Weaver.callOriginal();
            DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), getName(), OP_UPDATE, getDB());
            return writeResult;
        } catch (RuntimeException mongoException) {
            OneApm.noticeError(mongoException);
            throw mongoException;
        }
    }

    @Trace(leaf = true)
    public WriteResult remove(DBObject o, WriteConcern concern) throws MongoException
    {
        try {
            WriteResult writeResult = Weaver.callOriginal();
            DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), getName(), OP_REMOVE, getDB());
            return writeResult;
        } catch (RuntimeException mongoException) {
            OneApm.noticeError(mongoException);
            throw mongoException;
        }
    }

    @Trace(leaf = true)
    public void createIndex(DBObject keys, DBObject options) throws MongoException {
        try {
            Weaver.callOriginal();
            DatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), getName(), OP_CREATE_INDEX, getDB());
        } catch (RuntimeException mongoException) {
            OneApm.noticeError(mongoException);
            throw mongoException;
        }
    }
}
