/*
 * Wraps command sending on Jedis Connection subclasses. It runs the original send, then tags the
 * current traced method with Redis datastore metrics named after the lowercased command and the
 * connection's host and port. Connection failures are reported as errors and rethrown, so the
 * caller still sees them.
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

@Weave(type=MatchType.BaseClass)
public abstract class Connection {
	
    @Trace(leaf=true)
    protected Connection sendCommand(final Protocol.Command cmd,
	    final byte[]... args) {

	try{
	    // Metrics are added only after this returns, so a send that throws gets no metric names.
	    Connection conn =  Weaver.callOriginal();
	    

	    instrument(OneApm.getAgent().getTracedMethod(), cmd.toString().toLowerCase(), getHost(),getPort());
	    
	    return conn;
			
	}catch(JedisConnectionException ex){
	    OneApm.noticeError(ex);
	    throw ex;
	}
    }
    
    private void instrument(TracedMethod method,String operation,String serverUsed,int serverPortUsed){
	//这里需要判断是否启用了数据库监控，否则不监控
	// 暂时不写
	try {
	    DatastoreMetrics dsMetrics = new DatastoreMetrics("Redis",false);
	    dsMetrics.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(), method,serverUsed, serverPortUsed, null, operation);
	} catch (Exception e) {
	    // An exception while naming metrics is logged at FINEST and swallowed, so it does not fail
	    // the Redis command.
	    OneApm.getAgent().getLogger().log(Level.FINEST, "redis add traceMethod error: {0}", e.getMessage());
	} 
    }
    public abstract String getHost();

    public abstract int getPort();
   
}
