/*
 * Turns a memcached operation queued on a node into a datastore metric for the agent's current
 * transaction, using the operation's command word and the node's host and port. The map overload
 * walks each node-operation pair and hands it to the single-pair method. Both methods catch and
 * log failures at FINEST, so an error in metric collection never reaches the caller. Nothing is
 * recorded when the agent config value "spymemcache.enable" is false; it defaults to true.
 */
package com.bw.monitor.transform.metrics;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.DatastoreMetrics;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.spy.memcached.MemcachedNode;
import net.spy.memcached.ops.Operation;

public class SpyMemcachedDatastoreMetrics {

    public static Map<Integer, String> opmap;
	
	public static final String METRIC_NAMESPACE = "Memcached";
	/**
	 * Accepts only a nonempty run of ASCII letters; anything else taken from the command slot is
	 * recorded as "unknown".
	 */
	public static final Pattern english = Pattern.compile("^[A-Za-z]+$");
	public static final String delimiter = "/";
	private static final String UNKNOWN = "unknown" ;
	
	public String composition(String split, String... str){
		StringBuilder builder = new StringBuilder(str[0]);
		for(int i = 1; i < str.length; i++){
			builder.append(split).append(str[i]);
		}
		return builder.toString();
	}
	
	public static boolean isMemcacheEnabled() {
        return com.blueware.api.agent.OneApm.getAgent().getConfig().getValue("spymemcache.enable", true);
    }
	
	public static void instrument(TracedMethod tracer, final MemcachedNode node,final Operation op) {
		try {
		    if(!isMemcacheEnabled()){
		        return;
		    }
			ByteBuffer bb = op.getBuffer();
			// Absent buffers and buffers without an accessible backing array record nothing, since
			// the command is read from that array.
			if (bb == null || !bb.hasArray()) {
				return;
			}
			// The whole backing array is decoded with the platform charset and cut at the first
			// space, so a buffer holding "get foo\r\n" yields "get". With no space, indexOf
			// returns -1, substring throws, and the catch below logs it.
			String opName = new String(bb.array());
			opName=opName.substring(0, opName.indexOf(" "));
			opName = english.matcher(opName).matches() ? opName : UNKNOWN;
			DatastoreMetrics datastoreMetrics = new DatastoreMetrics(METRIC_NAMESPACE,false);
			SocketAddress socketAddress = node.getSocketAddress();
			// A node whose address is not an InetSocketAddress is recorded with host "unknown" and
			// a null port.
			if (socketAddress instanceof InetSocketAddress) {
			    InetSocketAddress inetSocketAddr = (InetSocketAddress) socketAddress;
				datastoreMetrics.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(),
						tracer, inetSocketAddr.getHostName(), inetSocketAddr.getPort(),null, opName);
			} else {
				datastoreMetrics.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(),
				        tracer,UNKNOWN, null ,null, opName);
			}
		} catch (Throwable t) {
		    com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINEST, "spymemcache add traceMethod error: {0}", new Object[] { t.getMessage() });
		}
	}
	
	public static void instrument(TracedMethod tracer, Map<MemcachedNode, Operation> ops) {
		try {
		    // Looks up each key's operation in the map and records it; an exception here stops the
		    // remaining pairs and is logged at FINEST.
		    for(MemcachedNode node:ops.keySet()){
		        instrument(tracer, node, ops.get(node));
		    }
		} catch (Exception e) {
		    com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINEST, "spymemcache add traceMethod error: {0}", new Object[] { e.getMessage() });
		}
	}
}
