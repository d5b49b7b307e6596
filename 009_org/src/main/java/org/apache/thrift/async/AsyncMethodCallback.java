/*
 * Weaves into AsyncMethodCallback implementations so that each onComplete runs in its own
 * dispatcher trace. The metric is keyed by the callback class, with no method name and an unknown
 * endpoint, giving ExternalThrift/unknown:unknown/<class>/receiveResponse.
 */
package org.apache.thrift.async;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.thrift.ThriftUtils;

import java.util.logging.Level;

@Weave(type = MatchType.Interface)
public abstract class AsyncMethodCallback<T> {

  @Trace(dispatcher = true)
  public void onComplete(T response) {
    try {
      ThriftUtils.nameThriftMetricName(AgentBridge.getAgent().getTracedMethod(), this.getClass().getName(), "unknown:unknown",
          null, ThriftUtils.RECEIVE_RESPONSE);
    } catch (Throwable e) {
      // Logged at FINE only, so the original onComplete always runs.
      AgentBridge.getAgent().getLogger().log(Level.FINE, e, "AsyncMethodCallback onComplete exception", new Object[0]);
    }
    Weaver.callOriginal();
  }

}
