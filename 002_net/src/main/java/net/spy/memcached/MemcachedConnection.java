/*
 * Weaves into exactly MemcachedConnection so that each operation queued on a node is reported
 * after the original insert or add finishes. An exception from the original body is passed to the
 * agent as an error and rethrown, so metrics are recorded only when queuing succeeds. Recording
 * goes through the helper that reads each operation's command from its buffer.
 */
package net.spy.memcached;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.bw.monitor.transform.metrics.SpyMemcachedDatastoreMetrics;

import java.util.Map;

import net.spy.memcached.ops.Operation;

@Weave(type = MatchType.ExactClass)
public class MemcachedConnection {
    @Trace (leaf=true)
    public void insertOperation(MemcachedNode node, Operation o) throws Exception {
        try {
            Weaver.callOriginal();
        } catch (Exception e) {
            OneApm.noticeError(e);
            // Rethrowing keeps the caller's exception behaviour; the metric call below is skipped.
            throw e;
        }
        SpyMemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), node, o);
    }
    
    @Trace (leaf=true)
    protected void addOperation(MemcachedNode node, Operation o) throws Exception {
        try {
            Weaver.callOriginal();
        } catch (Exception e) {
            OneApm.noticeError(e);
            throw e;
        }
        SpyMemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), node, o);
    }

    @Trace (leaf=true)
    public void addOperations(Map<MemcachedNode, Operation> ops) throws Exception {
        try {
            Weaver.callOriginal();
        } catch (Exception e) {
            OneApm.noticeError(e);
            throw e;
        }
        // The map overload records each node-operation pair separately.
        SpyMemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), ops);
    }
}
