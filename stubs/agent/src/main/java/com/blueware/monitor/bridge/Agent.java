/* Stand-in for the agent's bridge: the agent as the parts see it through AgentBridge. */
package com.blueware.monitor.bridge;

/**
 * The bridge view of the agent: the API agent with bridge return types.
 */
public interface Agent extends com.blueware.api.agent.Agent
{
    /**
     * @return the thread's transaction, or an object that records nothing; never null.
     */
    @Override
    Transaction getTransaction();

    /**
     * @return the thread's current traced method, or an object that records nothing; never null.
     */
    @Override
    TracedMethod getTracedMethod();

    /**
     * @return the thread's transaction, created (not yet started) when none runs.
     */
    Transaction getEnterTransaction();
}
