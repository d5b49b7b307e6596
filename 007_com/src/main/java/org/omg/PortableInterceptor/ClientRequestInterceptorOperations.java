/*
 * Woven into each implementation of this client interceptor interface, it tags outgoing requests.
 * If a request has no service context 2147483646 yet, it adds one holding "####" followed by the
 * transaction's cross-process metadata in UTF-8, then runs the original send_request.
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
	void send_request (ClientRequestInfo ri) throws ForwardRequest {
        try {
            ServiceContext ctx = null;
            try {
                // If a context with this id already exists, the lookup succeeds, nothing is added
                // and the existing context is kept. A missing context raises BAD_PARAM.
                ctx = ri.get_request_service_context(2147483646);
            } catch (BAD_PARAM bp) {
                // No service context yet: attach the cross-process metadata to the outgoing request
                String metadataString =
                        "####"
                                + AgentBridge.getAgent().getTransaction().getCrossProcessState().getRequestMetadata();
                byte context[] = metadataString.getBytes("utf-8");
                ctx = new ServiceContext(2147483646, context);
				ri.add_request_service_context(ctx, false);
                AgentBridge.getAgent().getLogger().log(Level.FINEST, "CRIO injection success", new Object[0]);
            }
        } catch (Throwable t) {
            // Every error is logged at FINEST and swallowed, so the original call still runs.
            AgentBridge.getAgent().getLogger().log(Level.FINEST, "CRIO error {0}", new Object[]{t.getMessage()});
        }
        Weaver.callOriginal();
    }

}
