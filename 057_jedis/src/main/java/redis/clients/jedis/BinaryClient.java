package redis.clients.jedis;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

/**
 * oneapm weave class, disable redis db when connection quit/close/disconnect; 
 * enable redis db on select;
 * 
 */
@Weave(type = MatchType.ExactClass)
public abstract class BinaryClient
{
    /**
     * Not read by select: Jedis sets it only after the SELECT reply, so it still holds the
     * previous database when the woven select returns.
     */
    public abstract Long getDB();

    // QUIT cmd
    @Trace(leaf = true)
    public void quit()
    {
        try
        {
            Weaver.callOriginal();
            // Keyed by the client's hashCode, the same key setRedisDB uses; runs only if the
            // original call returned normally.
            AgentBridge.privateApi.removeRedisDB(this.hashCode());
        } catch (Exception e)
        {
            // Failures from the wrapped call are reported here, then rethrown to the caller.
            OneApm.noticeError(e);
            throw e;
        }
    }

    // disconnect cmd
    @Trace(leaf = true)
    public void disconnect()
    {
        try
        {
            Weaver.callOriginal();
            AgentBridge.privateApi.removeRedisDB(this.hashCode());
        } catch (Exception e)
        {
            OneApm.noticeError(e);
            throw e;
        }
    }

    @Trace(leaf = true)
    public void close()
    {
        try
        {
            Weaver.callOriginal();
            AgentBridge.privateApi.removeRedisDB(this.hashCode());
        } catch (Exception e)
        {
            OneApm.noticeError(e);
            throw e;
        }
    }

    // SELECT cmd
    @Trace(leaf = true)
    public void select(final int index)
    {
        try
        {
            Weaver.callOriginal();
            // A failed SELECT skips this line, leaving the previous database recorded for this
            // client.
            AgentBridge.privateApi.setRedisDB(this.hashCode(), String.valueOf(index));
        } catch (Exception e)
        {
            OneApm.noticeError(e);
            throw e;
        }
    }

}
