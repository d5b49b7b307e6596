/*
 * When the original lookup of a mangled name finds a Method, its simple name is recorded against
 * this skeleton object for later readers such as SparkSkeleton. A null lookup records nothing.
 * Errors are only logged, so the returned Method is never altered.
 */
package com.talvazo.services.server;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.lang.reflect.Method;
import java.util.logging.Level;

@Weave(type = MatchType.BaseClass)
public class AbstractSkeleton {

    protected Method getMethod(String mangledName) {

        Method method = Weaver.callOriginal();
        try {

            if (method != null) {
                AgentBridge.privateApi.setBesHttpMethodName(this, method.getName());
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "com.talvazo.services.server.AbstractSkeleton invoke exception", new Object[0]);
        }

        return method;
    }

}
