/*
 * Before WebLogic starts a listen thread, reports the server type, the listening port and the
 * instance name from the weblogic.Name system property, then runs the original start.
 */
package weblogic.server.channels;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

@Weave
public class DynamicListenThread {
    
    protected int port;

    public boolean start(boolean useSSL, boolean useAdminCL, boolean mustListenToPort) {
        AgentBridge.privateApi.setServerInfo("WebLogic","10.3.4");
        AgentBridge.privateApi.setAppServerPort(port);
        AgentBridge.privateApi.setInstanceName(System.getProperty("weblogic.Name"));
        return Weaver.callOriginal();
    }
                
}
