/*
 * Weaves into every subclass of Thrift's synchronous ProcessFunction so that each server-side
 * process call starts a dispatcher trace. That trace is converted into a web transaction named by
 * the handler class and the Thrift method, with a metric of the form
 * ExternalThrift/unknown:unknown/<class>/<method>.
 */
package org.apache.thrift;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.thrift.ThriftUtils;

import java.util.logging.Level;

import org.apache.thrift.protocol.TProtocol;

@Weave(type = MatchType.BaseClass)
public abstract class ProcessFunction<I, T extends org.apache.thrift.TBase> {
    @Trace(dispatcher = true)
    public final void process(int seqid, TProtocol iprot, TProtocol oprot, I iface) throws TException {
        try {
            AgentBridge.getAgent().getTransaction().convertToWebTransaction();
            ThriftUtils.nameThriftTransactionName(iface.getClass().getName(), getMethodName());
            ThriftUtils.nameThriftMetricName(AgentBridge.getAgent().getTracedMethod(), iface.getClass().getName(), "unknown:unknown",
                    getMethodName(), null);
        } catch (Throwable e) {
            // Any Throwable from naming is swallowed and logged at FINE, so the request is still
            // dispatched to the original process.
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "ProcessFunction process exception", new Object[0]);
        }
        Weaver.callOriginal();
    }

    public abstract String getMethodName();
}
