/*
 * Weaves into Undertow's deployment manager. After the original createListeners builds a
 * deployment's ApplicationListeners, a managed listener for WildflyServletRequestListener is
 * appended to them. Any Throwable while adding it is logged at FINE, and the original listeners
 * are still returned, so deployment goes ahead either way.
 */
package io.undertow.servlet.core;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.wildfly8.WildflyServletRequestListener;

import io.undertow.servlet.api.ListenerInfo;

import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public abstract class DeploymentManagerImpl {

    ApplicationListeners createListeners() {
        final ApplicationListeners listeners = Weaver.callOriginal();
        try {
            // Register the agent's request listener with every deployment
            listeners.addListener(new ManagedListener(new ListenerInfo(WildflyServletRequestListener.class), false));
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e,
                    "DeploymentManagerImpl createListeners() method exception", new Object[0]);
        }
        return listeners;
    }

}
