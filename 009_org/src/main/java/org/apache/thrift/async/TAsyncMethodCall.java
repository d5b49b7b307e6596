/*
 * Instruments outbound async Thrift calls at write_args. The call object's class names both the
 * web transaction and a sendRequest metric, with no method name and an unknown endpoint, giving
 * ExternalThrift/unknown:unknown/<class>/sendRequest. Any cross-process request metadata is
 * wrapped in ### markers and set as a header value on the protocol the arguments are written to.
 * Failures are logged at FINE, and callOriginal runs afterwards.
 */
package org.apache.thrift.async;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.thrift.ThriftUtils;

import java.text.MessageFormat;
import java.util.logging.Level;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

@Weave(type = MatchType.BaseClass)
public abstract class TAsyncMethodCall<T> {

    @Trace(dispatcher = true)
    protected void write_args(TProtocol prot) throws TException {
        try {
            AgentBridge.getAgent().getTransaction().convertToWebTransaction();
            ThriftUtils.nameThriftTransactionName(this.getClass().getName(), null);
            ThriftUtils.nameThriftMetricName(AgentBridge.getAgent().getTracedMethod(), this.getClass().getName(), "unknown:unknown",
                    null, ThriftUtils.SEND_REQUEST);
            String message = AgentBridge.getAgent().getTransaction().getCrossProcessState().getRequestMetadata();
            AgentBridge.getAgent().getLogger().log(Level.FINEST, "TAsyncMethodCall write_args message: {0}",
                    new Object[] { message });
            // A null metadata string skips the header entirely and leaves the arguments written as
            // usual.
            if (message != null) {
                // send message
                String value = java.text.MessageFormat.format(ThriftUtils.MESSAGE_FORMAT, message);
                // The value is set on the same protocol passed in, before the original write_args
                // serializes the arguments.
                AgentBridge.privateApi.setHeaderValue(prot, value);
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "TAsyncMethodCall write_args exception ", new Object[0]);
        }
        Weaver.callOriginal();
    }
}
