/*
 * Names remote bean calls made through subclasses of this connection: lookup keeps a home name
 * derived from its result in an added field, and invoke later uses it to rename the traced call.
 * invoke sets a metric name only after lookup has succeeded on the same instance; failures in this
 * extra work are logged at FINE and never stop the original call.
 */
package com.talvazo.ejb.spark;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.text.MessageFormat;
import java.util.logging.Level;

@Weave(type = MatchType.BaseClass)
public abstract class SparkConnection {
    @NewField
    private String homeName;

    public Object lookup(String name) throws SendRequestFailException, Throwable {
        Object returnValue = Weaver.callOriginal();
        try {
            homeName = AgentBridge.privateApi.getBesEjbHomeName(returnValue);
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "com.talvazo.ejb.spark.SparkConnection lookup exception");
        }
        return returnValue;
    }

    @Trace
    protected Object invoke(EjbLocator ejbLocator, String method, Object[] args)
            throws SendRequestFailException, Throwable {
        try {
            String methodName = method;
            if (args != null) {
                // drop one "_"-separated suffix per argument
                for (int i = 0; i < args.length; i++) {
                    // Each argument removes one trailing "_" segment, so "find_String_int" with
                    // two arguments becomes "find"; too few segments make substring throw, which
                    // the catch absorbs.
                    methodName = methodName.substring(0, methodName.lastIndexOf("_"));
                }
            }
            if (homeName != null && !AgentBridge.privateApi.ignoreEjb(homeName, methodName)) {
                String metricName = MessageFormat.format("ExternalEjb/{0}", homeName + "/" + methodName);
                AgentBridge.getAgent().getTracedMethod().setMetricName(metricName);
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "com.talvazo.ejb.spark.SparkConnection invoke exception");
        }
        return Weaver.callOriginal();
    }

}
