/*
 * Wraps Jedis's sendCommand on this class and its subclasses. After the original send returns, the
 * command name, lowercased, is recorded with the connection's host and port as a Redis datastore
 * metric on the current transaction. Connection errors are reported to the agent and rethrown.
 */
package redis.clients.jedis;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.TracedMethod;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.DatastoreMetrics;

import java.util.logging.Level;

import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * oneapm weave class, execute command and record it as datastore metrics; 
 * connection errors are noticed and rethrown.
 * 
 */
@Weave(type = MatchType.BaseClass)
public abstract class Connection
{
    public abstract String getHost();

    public abstract int getPort();

    private void instrument(TracedMethod method, String cmd, String host, int port)
    {
        try
        {
            DatastoreMetrics metric = new DatastoreMetrics("Redis", false);
            metric.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(), method,
                    host, port, null, cmd);
        } catch (Throwable e)
        {
            // Any failure while recording is logged at FINEST and swallowed, so the command's
            // result is still returned.
            OneApm.getAgent()
                    .getLogger()
                    .log(Level.FINEST, "redis add traceMethod error: {0}",
                            new Object[] { e.getMessage() });
        }
    }

    @Trace(leaf = true)
    protected Connection sendCommand(final ProtocolCommand cmd, final byte[]... args)
    {

        try
        {
            Connection conn = Weaver.callOriginal();
            // Runs only after the original send succeeds, so a failed send records no metric.
            instrument(OneApm.getAgent().getTracedMethod(), cmd.toString().toLowerCase(),
                    this.getHost(), this.getPort());
            return conn;

        } catch (JedisConnectionException ex)
        {
            // Only JedisConnectionException is noticed here; other exceptions pass through
            // unreported.
            OneApm.noticeError(ex);
            throw ex;
        }
    }
}
