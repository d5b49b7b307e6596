/*
 * Names the transaction for an HTTP-style skeleton call after the original invoke has run. It uses
 * the method name recorded for this object by AbstractSkeleton.getMethod and headers read from the
 * input stream. Kept calls become "EJB" web transactions, and the rest are ignored.
 */
package com.talvazo.spark.server;

import com.talvazo.spark.io.SerializerFactory;
import com.blueware.api.agent.InboundHeaders;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public abstract class SparkSkeleton {

    public abstract String getObjectClassName();

    @Trace(dispatcher = true)
    public void invoke(Object service, InputStream is, OutputStream os, SerializerFactory serializerFactory)
            throws Exception {

        // The original runs first, so the method name is read only after dispatch. If the lookup
        // returns null and ignoreEjb does not reject it, the name ends in "/null".
        Weaver.callOriginal();

        try {

            String actualClassname = getObjectClassName();

            String methodName = AgentBridge.privateApi.getBesHttpMethodName(this);

            OneApm.getAgent().getLogger().log(Level.FINEST, "SparkSkeleton to methodName " + methodName, new Object[0]);

            if (actualClassname != null && !AgentBridge.privateApi.ignoreEjb(actualClassname, methodName)) {
                // Headers are read only for calls that will be kept. A null result just skips
                // providing them.
                InboundHeaders inboundHeaders = AgentBridge.privateApi.getBesHttpInboundHeaders(is);

                if (null != inboundHeaders) {
                    AgentBridge.getAgent().getTransaction().provideHeaders(inboundHeaders);
                }

                actualClassname = actualClassname + "/" + methodName;

                AgentBridge.getAgent().getTransaction()
                        .setTransactionName(TransactionNamePriority.CUSTOM_HIGH, false, "EJB",
                                new String[]{actualClassname});
                AgentBridge.getAgent().getTransaction().convertToWebTransaction();
            } else {
                AgentBridge.getAgent().getTransaction().ignore();
            }
        } catch (Throwable e) {
            // Failures here happen after the original already ran, so they are only logged and
            // never change the call's outcome or its exceptions.
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "com.talvazo.ejb.spark.tcp.server.SparkSkeleton invoke exception", new Object[0]);
        }
    }

}
