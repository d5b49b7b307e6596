/*
 * Wraps the memcached client's cache operations so each call is traced and then reported as a
 * datastore metric. Each woven method first runs the client's own implementation through
 * Weaver.callOriginal and keeps its result. It then calls MemcachedDatastoreMetrics.instrument
 * with an operation label and the host the pool gives for the key, and returns the result
 * unchanged. The constructors store the SockIOPool this lookup relies on. Multi-key reads report
 * no host at all.
 */
package com.danga.MemCached;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.bw.monitor.transform.metrics.MemcachedDatastoreMetrics;

import java.util.Date;
import java.util.Map;

/**
 * Weaves the memcached java client so that each cache operation is recorded
 * as a datastore metric against the server that handles its key.
 */
@Weave(type = MatchType.ExactClass)
public abstract class MemCachedClient {

	/**
	 * Pool name with null mapped to "default"; the no-argument constructor leaves it null and asks
	 * for "default" directly.
	 */
	@NewField
	private String newPoolName;
	/**
	 * Pool used only to resolve the host for a key; every constructor shown assigns it before any
	 * woven method can run.
	 */
	@NewField
	private SockIOPool sockIOPool;

	/**
	 * Operation labels passed to instrument; overloads of one call share a label, so all three
	 * delete forms report as "delete".
	 */
	@NewField
	private static final String OP_DELETE = "delete";
	@NewField
	private static final String OP_SET = "set";
	@NewField
	private static final String OP_ADD = "add";
	@NewField
	private static final String OP_APPEND = "append";
	@NewField
	private static final String OP_GET = "get";
	@NewField
	private static final String OP_GETS = "gets";
	@NewField
	private static final String OP_GETMULTI = "getmulti";
	@NewField
	private static final String OP_GETMULTIARRAY = "getmultiarray";
	@NewField
	private static final String OP_REPLACE = "replace";
	@NewField
	private static final String OP_ADDORINCR = "addorincr";
	@NewField
	private static final String OP_ADDORDECR = "addordecr";
	@NewField
	private static final String OP_INCREMENT = "increment";
	@NewField
	private static final String OP_DECREMENT = "decrement";
	@NewField
	private static final String OP_PREPEND = "prepend";

	/**
	 * Creates a new instance of MemCachedClient.
	 */
	public MemCachedClient() {
		// The no-argument client is bound to the pool named "default".
		this.sockIOPool = SockIOPool.getInstance("default");
	}

	/**
	 * Creates a new instance of MemCachedClient accepting a passed in pool
	 * name.
	 * 
	 * @param poolName
	 *            name of SockIOPool
	 */
	public MemCachedClient(String poolName) {
		// A null name becomes "default", so new MemCachedClient(null) resolves hosts from the same
		// pool as new MemCachedClient().
		this.newPoolName = ((poolName == null) ? "default" : poolName);
		this.sockIOPool = SockIOPool.getInstance(this.newPoolName);
	}

	/**
	 * Creates/gets a MemCachedClient instance.
	 * 
	 * @param classLoader
	 *            the ClassLoader to load objects into
	 * @param errorHandler
	 *            the ErrorHandler to handle any internal errors
	 * @param poolName
	 *            - the name of the pool to use
	 */
	public MemCachedClient(ClassLoader classLoader,
			ErrorHandler errorHandler, String poolName) {
		// The class loader and error handler are not used here; only the pool name decides which
		// pool resolves hosts.
		this.newPoolName = ((poolName == null) ? "default" : poolName);
		this.sockIOPool = SockIOPool.getInstance(this.newPoolName);
	}

	/**
	 * Deletes an object from cache given cache key.
	 * 
	 * @param key
	 * @return true, if the data was deleted successfully
	 */
	@Trace(leaf = true)
	public boolean delete(String key) {
		// The original delete runs first and the metric is recorded after it returns, whatever its
		// result, so a miss still counts; an exception from the original skips the metric.
		boolean result = Weaver.callOriginal();
		// getHost is evaluated before instrument is entered, so a failure in the lookup reaches
		// the caller instead of being logged by instrument's handler.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DELETE, sockIOPool.getHost(key));
		return result;

	}

	/**
	 * Deletes an object from cache given cache key and expiration date.
	 * 
	 * @param key
	 * @param expiry
	 * @return true, if the data was deleted successfully
	 */
	@Trace(leaf = true)
	public boolean delete(String key, Date expiry) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DELETE, sockIOPool.getHost(key));
		return result;
	}

	/**
	 * Deletes an object from cache given cache key, a delete time, and an
	 * optional hashcode.
	 * 
	 * @param key
	 * @param hashCode
	 *            if not null, then the int hashcode to use
	 * @param expiry
	 *            when to expire the record.
	 * @return true, if the data was deleted successfully
	 */
	@Trace(leaf = true)
	public boolean delete(String key, Integer hashCode, Date expiry) {
		boolean result = Weaver.callOriginal();
		// The caller's hashCode is forwarded to getHost alongside the key, matching the lookup
		// this overload was given.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DELETE, sockIOPool.getHost(key, hashCode));
		return result;
	}


	/**
	 * Set overloads without a hashCode call getHost(key); those with one call getHost(key,
	 * hashCode).
	 */
	@Trace(leaf = true)
	public boolean set(String key, Object value) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_SET, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public boolean set(String key, Object value, Integer hashCode) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_SET, sockIOPool.getHost(key, hashCode));
		return result;
	}

	@Trace(leaf = true)
	public boolean set(String key, Object value, Date expiry) {
		boolean result = Weaver.callOriginal();
		// The expiry takes no part in the host lookup, so this form resolves the host exactly like
		// set(key, value).
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_SET, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public boolean set(String key, Object value, Date expiry, Integer hashCode) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_SET, sockIOPool.getHost(key, hashCode));
		return result;
	}

	@Trace(leaf = true)
	public boolean add(String key, Object value) {
		boolean result = Weaver.callOriginal();
		// A failed add still produces an "add" metric, since instrument is called regardless of
		// the boolean result.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADD, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public boolean add(String key, Object value, Integer hashCode) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADD, sockIOPool.getHost(key, hashCode));
		return result;
	}

	@Trace(leaf = true)
	public boolean add(String key, Object value, Date expiry) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADD, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public boolean add(String key, Object value, Date expiry, Integer hashCode) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADD, sockIOPool.getHost(key, hashCode));
		return result;
	}
	
	@Trace(leaf = true)
	public boolean replace(String key, Object value) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_REPLACE, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public boolean replace(String key, Object value, Integer hashCode) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_REPLACE, sockIOPool.getHost(key, hashCode));
		return result;
	}

	@Trace(leaf = true)
	public boolean replace(String key, Object value, Date expiry) {
		boolean result = Weaver.callOriginal();
		// As with set, the expiry form uses the key-only lookup.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_REPLACE, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public boolean replace(String key, Object value, Date expiry, Integer hashCode) {
		boolean result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_REPLACE, sockIOPool.getHost(key, hashCode));
		return result;
	}

	@Trace(leaf = true)
	public long addOrIncr(String key) {
		// The returned counter value is passed back untouched; only the call itself is recorded,
		// not the new value.
		long result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADDORINCR, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public long addOrIncr(String key, long inc) {
		long result = Weaver.callOriginal();
		// The inc amount plays no part in the metric, so addOrIncr(k) and addOrIncr(k, 5) are
		// recorded identically under "addorincr".
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADDORINCR, sockIOPool.getHost(key));
		return result;
	}
	@Trace(leaf = true)
	public long addOrDecr(String key) {
		long result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADDORDECR, sockIOPool.getHost(key));
		return result;
	}
	@Trace(leaf = true)
	public long addOrDecr(String key, long inc) {
		long result = Weaver.callOriginal();
		// Recorded under "addordecr"; the amount argument, though named inc, is not used by the
		// metric.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADDORDECR, sockIOPool.getHost(key));
		return result;
	}
	@Trace(leaf = true)
	public long incr(String key) {
		long result = Weaver.callOriginal();
		// incr and decr report under the labels "increment" and "decrement", not their method
		// names.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_INCREMENT, sockIOPool.getHost(key));
		return result;
	}
	@Trace(leaf = true)
	public long incr(String key, long inc) {
		long result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_INCREMENT, sockIOPool.getHost(key));
		return result;
	}
	@Trace(leaf = true)
	public long decr(String key) {
		long result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DECREMENT, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public long decr(String key, long inc) {
		long result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DECREMENT, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public Object get(String key) {
		Object result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GET, sockIOPool.getHost(key));
		return result;
	}

	@Trace(leaf = true)
	public Object get(String key, Integer hashCode) {
		Object result = Weaver.callOriginal();
		// get is recorded whether or not a value was found, since a null result does not stop the
		// call to instrument.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GET, sockIOPool.getHost(key, hashCode));
		return result;
	}
	@Trace(leaf = true)
	public Object get(String key, Integer hashCode, boolean asString) {
		Object result = Weaver.callOriginal();
		// asString is not used by the metric; the host lookup is the same as in get(key,
		// hashCode).
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GET, sockIOPool.getHost(key, hashCode));
		return result;
	}
	@Trace(leaf = true)
	public Object[] getMultiArray(String[] keys) {
		Object[] result = Weaver.callOriginal();
		// No host is resolved for an array of keys; the empty string has no colon, so instrument
		// records the call against localhost:11211.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTIARRAY,"");
		return result;
	}
	@Trace(leaf = true)
	public Object[] getMultiArray(String[] keys, Integer[] hashCodes) {
		Object[] result = Weaver.callOriginal();
		// hashCodes go unused by the metric here too, unlike the single-key overloads that forward
		// their hash code to getHost.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTIARRAY,"");
		return result;
	}
	@Trace(leaf = true)
	public Object[] getMultiArray(String[] keys, Integer[] hashCodes, boolean asString) {
		Object[] result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTIARRAY,"");
		return result;
	}
	@Trace(leaf = true)
	public Map<String, Object> getMulti(String[] keys) {
		Map<String, Object> result = Weaver.callOriginal();
		// Reported as "getmulti" with the same empty host, so every multi-get shares one host and
		// port in the metrics whatever keys it reads.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTI,"");
		return result;
	}
	@Trace(leaf = true)
	public Map<String, Object> getMulti(String[] keys, Integer[] hashCodes) {
		Map<String, Object> result = Weaver.callOriginal();
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTI,"");
		return result;
	}
	@Trace(leaf = true)
	public Map<String, Object> getMulti(String[] keys, Integer[] hashCodes, boolean asString){
		Map<String, Object> result = Weaver.callOriginal();
		// The map is returned exactly as the original produced it; keys, hash codes and asString
		// are all unused by the metric.
		MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTI,"");
		return result;
	}
}
