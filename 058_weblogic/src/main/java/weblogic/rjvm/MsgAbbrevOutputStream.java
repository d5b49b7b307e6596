/*
 * Before the stream's own marshalCustomCallData runs, the woven code writes the current
 * transaction's cross-process request metadata into a free service-context slot of the outgoing
 * call. The context list comes from the agent's private API. setContext is the stream's own
 * method, declared abstract here so the woven body can call it.
 */
package weblogic.rjvm;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

import weblogic.rmi.provider.BasicServiceContextList;

@Weave(type = MatchType.ExactClass)
abstract class MsgAbbrevOutputStream {

    public void marshalCustomCallData()
            throws IOException {
        try {
            Object contextsObj = AgentBridge.privateApi.getContexts(this);
            if (contextsObj instanceof BasicServiceContextList) {
                BasicServiceContextList contexts = (BasicServiceContextList) contextsObj;
                // put the request metadata into the first free context slot between 29 and 31
                for (int i = 29; i <= 31; i++) {
                    // Example: if slot 29 is taken and slot 30 is empty, the metadata goes into 30
                    // and the loop stops. If all three slots are taken, nothing is written.
                    if (contexts.getContext(i) == null) {
                        String requestMetadata = AgentBridge.getAgent().getTransaction().getCrossProcessState().getRequestMetadata();
                        setContext(i, "####" + requestMetadata);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the lookup or the write is logged at FINE and swallowed, so
            // marshalling still proceeds.
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "weblogic.rjvm.MsgAbbrevOutputStream invoke exception");
        }
        // Runs the stream's original marshalling after the slot has been filled.
        Weaver.callOriginal();
    }

    public abstract void setContext(int index, Object value) throws IOException;

}
