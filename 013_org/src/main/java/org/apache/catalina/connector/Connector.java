/*
 * Before each connector's own startup runs, reports the connector's port to the agent as the
 * application server port.
 */
package org.apache.catalina.connector;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

@Weave
public abstract class Connector {
    protected void startInternal() {
        AgentBridge.privateApi.setAppServerPort(getPort());
        Weaver.callOriginal();
    }

    public abstract int getPort();
}
