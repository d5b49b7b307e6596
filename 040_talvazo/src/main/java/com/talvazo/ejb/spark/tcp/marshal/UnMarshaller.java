/*
 * Both unmarshal overloads, on every implementation of the matched interface, run the original
 * decoding first and then hand the decoded object to the agent's request-metadata cache. Errors
 * from the cache are logged and swallowed, so callers always get the original result back.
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
public class UnMarshaller {

    public Object unmarshal(byte[] data) throws SparkMarshalException {
        Object returnValue = Weaver.callOriginal();

        try {
            AgentBridge.privateApi.cacheBesRequestMetadata(returnValue);
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINE, "unmarshal e:{0} ", new Object[]{e.getLocalizedMessage()});
        }

        return returnValue;
    }

    public Object unmarshal(byte[] data, Class clazz) throws SparkMarshalException {
        // Same wrapping as the single-argument overload. The class argument is not read here and
        // only matters to the original body.
        Object returnValue = Weaver.callOriginal();
        try {
            AgentBridge.privateApi.cacheBesRequestMetadata(returnValue);
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINE, "unmarshal e:{0} ", new Object[]{e.getLocalizedMessage()});
        }

        return returnValue;
    }
}
