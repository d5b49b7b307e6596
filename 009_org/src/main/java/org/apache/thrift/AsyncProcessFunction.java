/*
 * Weaves into every subclass of Thrift's AsyncProcessFunction so that each server-side async start
 * becomes a dispatcher trace. That trace is converted to a web transaction and named after the
 * handler implementation class and the Thrift method. Its metric uses the endpoint unknown:unknown
 * because no peer address is read here.
 */
package org.apache.thrift;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.thrift.ThriftUtils;

import java.util.logging.Level;

import org.apache.thrift.async.AsyncMethodCallback;

@Weave(type = MatchType.BaseClass)
public abstract class AsyncProcessFunction<I, T, R> {

    @Trace(dispatcher = true)
    public void start(I iface, T args, AsyncMethodCallback<R> resultHandler) throws TException {
        try {
            AgentBridge.getAgent().getTransaction().convertToWebTransaction();
            ThriftUtils.nameThriftTransactionName(iface.getClass().getName(), getMethodName());
            ThriftUtils.nameThriftMetricName(AgentBridge.getAgent().getTracedMethod(), iface.getClass().getName(), "unknown:unknown",
                    getMethodName(), null);
        } catch (Throwable e) {
            // Naming failures are only logged at FINE, so the handler's original start still runs
            // through callOriginal.
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "AsyncProcessFunction start exception", new Object[0]);
        }
        Weaver.callOriginal();
    }

    public abstract String getMethodName();
}
