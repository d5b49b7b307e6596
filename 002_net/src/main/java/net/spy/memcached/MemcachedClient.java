/*
 * Weaves into the memcached client and its subclasses so that store, concatenate, get, gets,
 * delete and bulk-get calls each record a datastore metric and then run the original body through
 * Weaver.callOriginal. Each woven method maps its call to an operation name and passes it to the
 * private instrument, which reports against the first address given to the constructor. Metric
 * errors are caught and logged at FINER or FINEST, so the original call still runs and its result
 * is returned unchanged. The address list is set only by the woven constructor, so instrument
 * relies on that constructor having run.
 */
package net.spy.memcached;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.TracedMethod;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.DatastoreMetrics;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.spy.memcached.internal.BulkFuture;
import net.spy.memcached.internal.OperationFuture;
import net.spy.memcached.ops.ConcatenationType;
import net.spy.memcached.ops.StoreType;
import net.spy.memcached.transcoders.Transcoder;

@Weave(type = MatchType.BaseClass)
public class MemcachedClient  {

    /**
     * One metrics collector, shared by every client instance.
     */
    @NewField
    private static final DatastoreMetrics DS_METRICS = new DatastoreMetrics("Memcached", true);

    /**
     * This client's address list.
     */
    @NewField
    private List<InetSocketAddress> addresses;
    /**
     * Operation names passed as the last argument to collectDatastoreMetrics; OP_OTHER covers
     * store and concatenation types that the switches below do not map.
     */
    @NewField
    private static final String OP_DELETE = "delete";
    @NewField
    private static final String OP_SET = "set";
    @NewField
    private static final String OP_ADD = "add";
    @NewField
    private static final String OP_APPEND = "append";
    @NewField
    private static final String OP_GET = "get";
    @NewField
    private static final String OP_GETS = "gets";
    @NewField
    private static final String OP_ASYNCGETBULK = "asyncgetbulk";
    @NewField
    private static final String OP_REPLACE = "replace";
    @NewField
    private static final String OP_PREPEND = "prepend";
    @NewField
    private static final String OP_OTHER = "other";
    
    /**
     * Keeps the caller's list reference so instrument can report the first server; the connection
     * factory is not used here.
     */
    public MemcachedClient(ConnectionFactory connf,
            List<InetSocketAddress> addrs) {
        addresses = addrs;
    }

    /**
     * Uses addresses.get(0) only, so with several servers every call is attributed to the first
     * one. The localhost:11211 defaults apply only when that entry is null; a null or empty list
     * throws instead, and the catch logs it at FINEST.
     */
    private void instrument(TracedMethod tracer, String op) {
        try {
            String serverName = "localhost";
            int port = 11211;
            InetSocketAddress addr = addresses.get(0);
            if (addr != null) {
                serverName = addr.getHostName();
                port = addr.getPort();
            }
            DS_METRICS.collectDatastoreMetrics(
                    AgentBridge.getAgent().getTransaction(), tracer,
                    serverName, Integer.valueOf(port), null, op);
        } catch (Throwable t) {
            com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINEST, "spymemcached add traceMethod error: {0}", new Object[] { t.getMessage() });
        }
    }
    
    /**
     * Store calls: set, add and replace get their own names, and any other StoreType value is
     * recorded as "other".
     */
    @Trace (leaf=true)
    private <T> OperationFuture<Boolean> asyncStore(StoreType storeType, String key,
         int exp, T value, Transcoder<T> tc) {
        try {
            String op = OP_OTHER;
            switch (storeType) {
            case set:
                op = OP_SET;
                break;
            case add:
                op = OP_ADD;
                break;
            case replace:
                op = OP_REPLACE;
                break;
            default:
                break;
            }
            // The metric is recorded before the original runs, so it is recorded even if the store
            // itself then fails.
            instrument(OneApm.getAgent().getTracedMethod(), op);
        } catch (Throwable t) {
            com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINER, "spymemcached asyncStore traceMethod error: {0}", new Object[] { t.getMessage() });
        }
        // Runs the original method body and returns its result as is.
        return (OperationFuture<Boolean>) Weaver.callOriginal();
    }
    
    /**
     * Synchronous single-key get, recorded as "get" before the original lookup runs.
     */
    @Trace (leaf=true)
    public Object get(String key) {
        try {
            instrument(OneApm.getAgent().getTracedMethod(), OP_GET);
        } catch (Throwable t) {
            com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINER, "spymemcached get traceMethod error: {0}", new Object[] { t.getMessage() });
        }
        return Weaver.callOriginal();
    }
    
    /**
     * Records "gets", the call that returns the value together with its CAS token.
     */
    @Trace (leaf=true)
    public CASValue<Object> gets(String key) {
        try {
            instrument(OneApm.getAgent().getTracedMethod(), OP_GETS);
        } catch (Throwable t) {
            com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINER, "spymemcached gets traceMethod error: {0}", new Object[] { t.getMessage() });
        }
        return (CASValue<Object>) Weaver.callOriginal();
    }
    
    /**
     * Records "delete" before the original delete runs.
     */
    @Trace (leaf=true)
    public OperationFuture<Boolean> delete(String key) {
        try {
            instrument(OneApm.getAgent().getTracedMethod(), OP_DELETE);
        } catch (Throwable t) {
            com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINER, "spymemcached delete traceMethod error: {0}", new Object[] { t.getMessage() });
        }
        return (OperationFuture<Boolean>) Weaver.callOriginal();
    }
    
    /**
     * Concatenation calls: append and prepend get their own names, and any other ConcatenationType
     * value is recorded as "other".
     */
    @Trace (leaf=true)
    private <T> OperationFuture<Boolean> asyncCat(ConcatenationType catType, long cas, String key, T value,
        Transcoder<T> tc) {
        try {
            String op = OP_OTHER;
            switch (catType) {
            case append:
                op = OP_APPEND;
                break;
            case prepend:
                op = OP_PREPEND;
                break;
            default:
                break;
            }
            instrument(OneApm.getAgent().getTracedMethod(), op);
        } catch (Throwable t) {
            com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINER, "spymemcached asyncCat traceMethod error: {0}", new Object[] { t.getMessage() });
        }
        return (OperationFuture<Boolean>) Weaver.callOriginal();
    }
    
    /**
     * Records one metric for the whole bulk request, however many keys the iterator yields.
     */
    @Trace (leaf=true)
    public <T> BulkFuture<Map<String, T>> asyncGetBulk(Iterator<String> keyIter,
            Iterator<Transcoder<T>> tcIter) {
        try {
            instrument(OneApm.getAgent().getTracedMethod(), OP_ASYNCGETBULK);
        } catch (Throwable t) {
            com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINER, "spymemcached asyncGetBulk traceMethod error: {0}", new Object[] { t.getMessage() });
        }
        return (BulkFuture<Map<String, T>>) Weaver.callOriginal();
    }
    
}
