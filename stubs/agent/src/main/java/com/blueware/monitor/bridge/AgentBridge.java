/* Stand-in for the agent's bridge: the entry point the parts call. */
package com.blueware.monitor.bridge;

import com.blueware.monitor.core.Core;

/**
 * Static access to the agent from woven code.
 */
public final class AgentBridge
{
    public static final AsyncApi asyncApi = Core.asyncApi();

    public static final PrivateApi privateApi = Core.privateApi();

    private AgentBridge()
    {
    }

    /**
     * @return the agent; never null.
     */
    public static Agent getAgent()
    {
        return Core.agent();
    }
}
