/*
 * Weaves every client request interceptor's send_request so an outgoing CORBA request carries the
 * current transaction's cross-process metadata in service context 2147483646, prefixed with "####"
 * for the server side to strip. Errors are logged and the original send_request still runs.
 */
package org.omg.PortableInterceptor;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

import org.omg.CORBA.BAD_PARAM;
import org.omg.IOP.ServiceContext;

@Weave(type = MatchType.Interface)
public class ClientRequestInterceptorOperations {

    @Trace(dispatcher = true)
    void send_request(ClientRequestInfo info) throws ForwardRequest {
        try {
            ServiceContext sc = null;
            try {
                // A BAD_PARAM here means the request has no such context yet; when one is already
                // present, nothing is added.
                sc = info.get_request_service_context(2147483646);
            } catch (BAD_PARAM exception) {
                // no context present yet: add one carrying the cross-process metadata
                String metaData = "####"+AgentBridge.getAgent().getTransaction().getCrossProcessState().getRequestMetadata();
                byte[] data = metaData.getBytes("utf-8");
                sc = new ServiceContext(2147483646, data);
                // Passing false asks the ORB not to replace an existing context with the same id.
                info.add_request_service_context(sc, false);
                AgentBridge.getAgent().getLogger().log(Level.FINEST, "CRIO injection success", new Object[0]);
            }
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, "CRIO error {0}", new Object[]{t.getMessage()});
        }
        Weaver.callOriginal();
    }
}
