/*
 * Weaves the server-side IIOP dispatch so that metadata sent in service context 2147483646 is
 * decoded as UTF-8 and handed to the current transaction's cross-process state before the original
 * dispatch runs. Any failure is logged at FINE and swallowed, so the original dispatch still
 * proceeds.
 */
package com.ibm.CORBA.iiop;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave
public class ServerDelegate {
    @Trace(dispatcher = true)
    public ServerResponse dispatch(final ServerRequest request) {
        try {
            // Operations that the agent is set to ignore skip the metadata handling entirely.
            if(!AgentBridge.privateApi.ignoreEjb("", request.getOperationName())) {
                String contextData = new String(request.getServiceContext(2147483646).getContextData(), "utf-8");
                if (contextData != null) {
                    // strip the "####" marker prepended by the client interceptor
                    if(contextData.indexOf("####")!=-1)
                        contextData=contextData.substring(4);
                    AgentBridge.getAgent().getTransaction().getCrossProcessState().processRequestMetadata(contextData);
					// The transaction becomes a web transaction only after the incoming metadata
					// has been applied to it.
					AgentBridge.getAgent().getTransaction().convertToWebTransaction();
                }
            }
        } catch (Throwable throwable) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, "EJB dispatch Exception {0}", new Object[]{throwable});

        }
        return Weaver.callOriginal();
    }

}
