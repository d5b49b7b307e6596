/*
 * Records a memcached call as a datastore metric: instrument checks the memcache.enable setting,
 * splits "host:port", and passes host, port and operation to DatastoreMetrics for the current
 * transaction.
 */
package com.bw.monitor.transform.metrics;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.DatastoreMetrics;

import java.util.Map;
import java.util.logging.Level;

public class MemcachedDatastoreMetrics {

	public static Map<Integer, String> opmap;
	public static final String OP_GETMULTI = "getmulti";
	public static final String METRIC_NAMESPACE = "Memcached";
	public static final String delimiter = "/";
	/**
	 * Joins with the delimiter between items, e.g. ("/", "Memcached", "get") gives
	 * "Memcached/get"; at least one string is required, since strings[0] is read unguarded.
	 */
	public String composition(String delimiter, String...strings){
		StringBuilder sb = new StringBuilder(strings[0]);
		for(int i=1;i<strings.length;i++){
			sb.append(delimiter).append(strings[i]);
		}
		return sb.toString();
	}
	
	
	
	public static boolean isMemcacheEnabled() {
		return (boolean) OneApm.getAgent().getConfig().getValue("memcache.enable", true);
	}
	
	public static void instrument(TracedMethod method, String operation, String hostPort) {
		try {
			if (!isMemcacheEnabled()) {
				return;
			}
			// falls back to the default memcached address when no "host:port" is known
			String host = "localhost";

			int port = 11211;
			// Splits at the first colon: "cache1:11212" gives host "cache1" and port 11212; a null
			// or colon-free string keeps the defaults.
			int index = hostPort == null ? -1 : hostPort.indexOf(":");
			if (hostPort != null && index != -1) {
				host = hostPort.substring(0, index);
				port = Integer.valueOf(hostPort.substring(index + 1));
			}
			DatastoreMetrics datastoreMetrics = new DatastoreMetrics(METRIC_NAMESPACE,	false);
			datastoreMetrics.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(),method, host, port, null, operation);
		} catch (Throwable e) {
			OneApm.getAgent().getLogger().log(Level.FINEST, "memcache add traceMethod error: {0}",
					new Object[] { e.getMessage() });
		}
	}
}
