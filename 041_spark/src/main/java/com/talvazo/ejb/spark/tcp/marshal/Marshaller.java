/*
 * Hands each object about to be marshalled to the agent bridge to attach request metadata, then
 * returns the original marshalling result; a failure in the metadata step is only logged at
 * FINEST, so marshalling still runs.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.SparkMarshalException;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.util.logging.Level;

@Weave(type = MatchType.Interface)
public class Marshaller {
    public byte[] marshal(Object object) throws SparkMarshalException {
        try {
            AgentBridge.privateApi.setBesRequestMetadata(object);
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "unmarshal e:{0} ", new Object[]{e.getLocalizedMessage()});
        }
        return Weaver.<byte[]>callOriginal();
    }

}
