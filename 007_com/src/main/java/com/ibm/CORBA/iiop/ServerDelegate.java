/*
 * Runs on the server side of a remote call. Before the original dispatch, it reads the UTF-8
 * metadata in service context 2147483646 of the incoming request, passes it to the current
 * transaction's cross-process state, and turns that transaction into a web transaction.
 */
package com.ibm.CORBA.iiop;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave
public class ServerDelegate {

    /**
     * Reads the cross-process metadata sent by the caller in the request's service context
     * and hands it to the current transaction before running the original dispatch.
     */
    @Trace(dispatcher=true)
    public ServerResponse dispatch(ServerRequest serverRequest) {
        try {
            if (!AgentBridge.privateApi.ignoreEjb("", serverRequest.getOperationName())) {
                String requestMetadata = new String(serverRequest.getServiceContext(2147483646).getContextData(), "utf-8");
                if (requestMetadata != null) {
                    if (requestMetadata.indexOf("####") != -1) {
                        // The client puts "####" in front of the metadata, so "####abc" becomes
                        // "abc". The first four characters are dropped whenever the marker appears
                        // anywhere in the text.
                        requestMetadata = requestMetadata.substring(4);
                    }
                    AgentBridge.getAgent().getTransaction().getCrossProcessState().processRequestMetadata(requestMetadata);
                    AgentBridge.getAgent().getTransaction().convertToWebTransaction();
                }
            }
        }catch (Exception e) {
            // Any failure is only logged, and the original dispatch below still runs.
            AgentBridge.getAgent().getLogger().log(Level.FINER, "EJB dispatch Exception {0}", new Object[]{e});
        }
        return (ServerResponse) Weaver.callOriginal();
    }
}
