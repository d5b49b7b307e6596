package com.danga.MemCached;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.bw.monitor.transform.metrics.MemcachedDatastoreMetrics;
import com.schooner.MemCached.MemcachedItem;

import java.util.Date;
import java.util.Map;

/**
 * Weave pattern: each method runs the library's own body through Weaver.callOriginal() and only
 * then reports one datastore metric for the traced call, so the value returned to the caller is
 * always exactly what the library produced.
 */
@Weave(type = MatchType.ExactClass)
public abstract class MemCachedClient {

    /**
     * Added field that exists only in this woven class; it holds the pool name the client was
     * built with, and it stays null when the no-argument constructor runs.
     */
    @NewField
    private String                  newPoolName;
    
    /**
     * Added field holding the pool used to resolve a key to its host when reporting metrics. Every
     * instrumented method dereferences it, so each constructor must set it.
     */
    @NewField
    private SockIOPool              sockIOPool;

    // operation names reported to the datastore metrics
    public static final String      OP_DELETE                   = "delete";
    public static final String      OP_SET                      = "set";
    public static final String      OP_ADD                      = "add";
    public static final String      OP_APPEND                   = "append";
    public static final String      OP_GET                      = "get";
    public static final String      OP_GETS                     = "gets";
    public static final String      OP_GETMULTI                 = "getmulti";
    public static final String      OP_GETMULTIARRAY            = "getmultiarray";
    public static final String      OP_REPLACE                  = "replace";
    public static final String      OP_ADDORINCR                = "addorincr";
    public static final String      OP_ADDORDECR                = "addordecr";
    public static final String      OP_INCREMENT                = "increment";
    public static final String      OP_DECREMENT                = "decrement";
    public static final String      OP_PREPEND                  = "prepend";

    /**
     * Creates a new instance of MemCachedClient for the default pool.
     */
    public MemCachedClient()
    {
        // The no-argument constructor looks up the pool named "default" directly and leaves
        // newPoolName unset.
        this.sockIOPool = SockIOPool.getInstance( "default" );
    }

    public MemCachedClient(String poolName)
    {
    	// A null pool name falls back to "default", matching the no-argument constructor, so the
    	// lookup below never receives null.
    	this.newPoolName = ( poolName == null ) ? "default" : poolName;
        this.sockIOPool = SockIOPool.getInstance( newPoolName );
    }

    /**
     * The class loader and error handler are not used here; only the pool name decides which pool
     * metrics are resolved against.
     */
    public MemCachedClient(ClassLoader classLoader, ErrorHandler errorHandler, String poolName)
    {
        // Same null fallback to "default" as the single-argument constructor.
        this.newPoolName = ( poolName == null ) ? "default" : poolName;
        this.sockIOPool = SockIOPool.getInstance( newPoolName );
    }

    /**
     * Deletes an object from cache given cache key.
     * 
     * @param key may not be null
     * @return true, if the data was deleted successfully
     */
    @Trace(leaf=true)
    public boolean delete( String key )
    {
        boolean result = Weaver.callOriginal();
        // The host is resolved after the original call and only for the metric; it does not
        // influence which server the original call used. If callOriginal throws, this line is
        // skipped and no metric is reported for the call.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DELETE, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Deletes an object from cache given cache key and expiration date.
     * 
     */
    @Trace(leaf=true)
    public boolean delete(String key, Date expiry )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DELETE, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Deletes an object from cache given cache key, a delete time, and an
     * optional hashcode.
     * 
     * @param key may not be null
     * @param hashCode if not null, then the int hashcode to use
     * @param expiry when to expire the record.
     * @return true, if the data was deleted successfully
     */
    @Trace(leaf=true)
    public boolean delete( String key, Integer hashCode, Date expiry )
    {
        boolean result = Weaver.callOriginal();
        // The explicit hashCode is passed along so the reported host follows the same hash the
        // caller asked the library to use; dropping it would report the host chosen from the key
        // alone.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DELETE, sockIOPool.getHost(key, hashCode));
        return result;
    }

    /**
     * Stores data on the server. The object will be treated as default
     * serializable.
     * 
     * @param key the key used to store the object
     * @param value the object (primitive or serializable) to store
     * @return true, if successful
     */
    @Trace(leaf=true)
    public boolean set( String key, Object value )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_SET, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Stores data on the server. The object will be treated as default
     * serializable.
     * 
     * @param key the key used to store the object
     * @param value the object (primitive or serializable) to store
     * @param hashCode if not null, then the int hashcode to use
     * @return true, if successful
     */
    @Trace(leaf=true)
    public boolean set( String key, Object value, Integer hashCode )
    {
        boolean result = Weaver.callOriginal();
        // Uses the two-argument host lookup because this overload accepts a caller-supplied
        // hashCode.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_SET, sockIOPool.getHost(key, hashCode));
        return result;
    }

    /**
     * Stores data on the server with an expiration time. The object will be
     * treated as default serializable.
     * 
     * @param key key to store data under
     * @param value object to store
     * @param expiry when to expire the data
     * @return true, if the data was successfully stored
     */
    @Trace(leaf=true)
    public boolean set(String key, Object value, Date expiry)
    {
        boolean result = Weaver.callOriginal();
        // No hashCode is accepted here, so the host is resolved from the key alone; the expiry
        // does not affect routing.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_SET, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Stores data on the server with an expiration time. The object will be
     * treated as default serializable.
     * 
     * @param key key to store data under
     * @param value object to store
     * @param expiry when to expire the data
     * @param hashCode if not null, then the int hashcode to use
     * @return true, if the data was successfully stored
     */
    @Trace(leaf=true)
    public boolean set( String key, Object value, Date expiry, Integer hashCode)
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_SET, sockIOPool.getHost(key, hashCode));
        return result;
    }

    /**
     * Adds data to the cache only if it not already there. See
     * {@link #add(String key,Object value,Date expiry,Integer hashCode)}
     * 
     */
    @Trace(leaf=true)
    public boolean add( String key, Object value )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADD, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Adds data to the cache only if it not already there. See
     * {@link #add(String key,Object value,Date expiry,Integer hashCode)}
     * 
     */
    @Trace(leaf=true)
    public boolean add(String key, Object value, Integer hashCode )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADD, sockIOPool.getHost(key, hashCode));
        return result;
    }

    /**
     * Adds data to the cache only if it not already there. See
     * {@link #add(String key,Object value,Date expiry,Integer hashCode)}
     * 
     */
    @Trace(leaf=true)
    public boolean add( String key,Object value,Date expiry )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADD, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Adds data to the cache only if it not already there.
     * 
     */
    @Trace(leaf=true)
    public boolean add(String key,Object value,Date expiry,Integer hashCode )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADD, sockIOPool.getHost(key, hashCode));
        return result;
    }

    /**
     * Updates the data for a key. See
     * {@link #replace(String key,Object value,Date expiry,Integer hashCode)}
     * 
     */
    @Trace(leaf=true)
    public boolean replace( String key, Object value )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_REPLACE, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Updates the data for a key. See
     * {@link #replace(String key,Object value,Date expiry,Integer hashCode)}
     * 
     */
    @Trace(leaf=true)
    public boolean replace(String key,Object value,Integer hashCode )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_REPLACE, sockIOPool.getHost(key, hashCode));
        return result;
    }

    /**
     * Updates the data for a key. See
     * {@link #replace(String key,Object value,Date expiry,Integer hashCode)}
     * 
     */
    @Trace(leaf=true)
    public boolean replace( String key, Object value, Date expiry)
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_REPLACE, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Updates the data for a key, if the key exists in the cache.
     * 
     * @param key key to use
     * @param value new object to replace old object
     * @param expiry when to expire, date
     * @param hashCode if not null, then the int hashcode to use
     * @return true, if the data was updated successfully
     */
    @Trace(leaf=true)
    public boolean replace(String key, Object value, Date expiry, Integer hashCode)
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_REPLACE, sockIOPool.getHost(key, hashCode));
        return result;
    }

    // add-or-increment / add-or-decrement methods
    /**
     * Adds or increments value stored by key by 1. If key does not exists, a
     * new key will be added with value of 1.
     * 
     */
    @Trace(leaf=true)
    public long addOrIncr( String key )
    {
        long result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADDORINCR, sockIOPool.getHost(key));
        return result;
    }

    /**
     * The increment amount does not change the target host, so it is not passed to the metric; the
     * host comes from the key alone.
     */
    @Trace(leaf=true)
    public long addOrIncr( String key,long inc )
    {
        long result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADDORINCR, sockIOPool.getHost(key));
        return result;
    }

    @Trace(leaf=true)
    public long addOrDecr( String key )
    {
        long result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADDORDECR, sockIOPool.getHost(key));
        return result;
    }

    /**
     * As with addOrIncr, the amount has no bearing on routing, so only the key decides the
     * reported host.
     */
    @Trace(leaf=true)
    public long addOrDecr( String key,long inc )
    {
        long result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_ADDORDECR, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Increment the value in the cache by one.
     * 
     * @param key the key
     * @return the value returned by the original call
     */
    @Trace(leaf=true)
    public long incr( String key )
    {
        long result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_INCREMENT, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Increment the value in the cache by specified value
     * 
     */
    @Trace(leaf=true)
    public long incr( String key, long inc )
    {
        // Reported under OP_INCREMENT whatever the value of inc, including zero or negative
        // amounts.
        long result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_INCREMENT, sockIOPool.getHost(key));
        return result;
    }

    @Trace(leaf=true)
    public long decr( String key )
    {
        long result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DECREMENT, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Reported under OP_DECREMENT whatever the value of inc.
     */
    @Trace(leaf=true)
    public long decr( String key, long inc )
    {
        long result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_DECREMENT, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Retrieve a key from the server.
     * 
     */
    @Trace(leaf=true)
    public Object get( String key )
    {
        Object obj = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GET, sockIOPool.getHost(key));
        return obj;
    }

    /**
     * Retrieve a key from the server, using a specific hash.
     * 
     */
    @Trace(leaf=true)
    public Object get( String key, Integer hashCode )
    {
        Object obj = Weaver.callOriginal();
        // Reports the host for the key and the caller-supplied hashCode, mirroring how the value
        // was fetched.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GET, sockIOPool.getHost(key, hashCode));
        return obj;
    }

    /**
     * Retrieve a key from the server, using a specific hash, optionally as a
     * String.
     * 
     */
    @Trace(leaf=true)
    public Object get(String key, Integer hashCode, boolean asString)
    {
        Object obj = Weaver.callOriginal();
        // The asString flag only changes how the value is decoded, not which server holds it, so
        // it is not reported.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GET, sockIOPool.getHost(key, hashCode));
        return obj;
    }

    /**
     * Gets, but does not lock.
     * 
     * @param key the key to fetch
     * @return the MemcachedItem object returned by the original call
     */
    @Trace(leaf=true)
    public MemcachedItem gets( String key )
    {
        MemcachedItem result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETS, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Gets, but does not lock.
     * 
     * @param key the key to fetch
     * @param hashCode if not null, then the int hashcode to use
     * @return the MemcachedItem object returned by the original call
     */
    @Trace(leaf=true)
    public MemcachedItem gets( String key, Integer hashCode )
    {
        MemcachedItem result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETS, sockIOPool.getHost(key, hashCode));
        return result;
    }

    // multi-get methods

    /**
     * Retrieves multiple keys from the memcache in one call.
     * 
     * @param keys array of keys to retrieve
     * @return an Object[] with entries for the requested keys
     */
    @Trace(leaf=true)
    public Object[] getMultiArray( String[] keys )
    {
        Object[] result =  Weaver.callOriginal();
        // Multi-key calls may touch several servers, so no single host is looked up and an empty
        // string is reported as the host instead.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTIARRAY, "");
        return result;
    }

    /**
     * Retrieves multiple keys from the memcache in one call.
     * 
     * @param keys array of String keys to retrieve
     * @param hashCodes array of Integer hash keys (should be in 1-1 corresp
     * with keys)
     * @return an Object [] with entries for the requested keys
     */
    @Trace(leaf=true)
    public Object[] getMultiArray(String[] keys, Integer[] hashCodes )
    {
        Object[] result =  Weaver.callOriginal();
        // The per-key hashCodes are not used for the metric; as with the single-argument form the
        // host is reported as empty.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTIARRAY, "");
        return result;
    }

    /**
     * Retrieves multiple keys from the memcache in one call.
     * 
     * @param keys array of String keys to retrieve
     * @param hashCodes array of Integer hash keys (should be in 1-1 corresp
     * with keys)
     * @param asString whether or not to retrieve data as Strings.
     * @return an Object [] with entries for the requested keys
     */
    @Trace(leaf=true)
    public Object[] getMultiArray(String[] keys, Integer[] hashCodes, boolean asString )
    {
        Object[] result =  Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTIARRAY, "");
        return result;
    }

    /**
     * Retrieves multiple keys from the memcache in one call.
     * 
     * @param keys array of keys to retrieve
     * @return a map with entries for the keys found by the server
     */
    @Trace(leaf=true)
    public Map<String, Object> getMulti( String[] keys )
    {
        Map<String, Object> result = Weaver.callOriginal();
        // Reported under OP_GETMULTI, distinct from OP_GETMULTIARRAY, so map-returning and
        // array-returning multi-gets can be told apart in metrics.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTI, "");
        return result;
    }

    /**
     * Retrieves multiple keys from the memcache in one call.
     * 
     * @param keys array of String keys to retrieve
     * @param hashCodes array of Integer hash keys (should be in 1-1 corresp
     * with keys)
     * @return a map with entries for the keys found by the server
     */
    @Trace(leaf=true)
    public Map<String, Object> getMulti( String[] keys, Integer[] hashCodes )
    {
        Map<String, Object> result =  Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTI, "");
        return result;
    }

    /**
     * Retrieves multiple keys from the memcache in one call.
     * 
     * @param keys array of String keys to retrieve
     * @param hashCodes array of Integer hash keys (should be in 1-1 corresp
     * with keys)
     * @param asString whether or not to retrieve data as Strings.
     * @return a map with entries for the keys found by the server
     */
    @Trace(leaf=true)
    public Map<String, Object> getMulti( String[] keys, Integer[] hashCodes, boolean asString )
    {
        Map<String, Object> result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_GETMULTI, "");
        return result;
    }

    /**
     * Appends the value specified as the value paramter to the end of the
     * <code>byte[]</code> stored in memcached under the given key.
     * 
     * @param key the key to append <code>value</code> to
     * @param value the object whose serialzied form will be appended to the
     * data stored in <code>key</code>
     * @param hashCode if not null, then the int hashcode to use
     * @return true/false indicating success
     */
    @Trace(leaf=true)
    public boolean append( String key, Object value, Integer hashCode )
    {
        boolean result = Weaver.callOriginal();
        // Append is reported with the host for the key and hashCode, the same routing used for a
        // set on that key.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_APPEND, sockIOPool.getHost(key, hashCode));
        return result;
    }

    /**
     * Appends the value specified as the value paramter to the end of the
     * <code>byte[]</code> stored in memcached.
     * 
     * @param key the key to append <code>value</code> to
     * @param value the object whose serialzied form will be appended to the
     * data stored in <code>key</code>
     * @return true/false indicating success
     */
    @Trace(leaf=true)
    public boolean append(String key, Object value )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_APPEND, sockIOPool.getHost(key));
        return result;
    }

    /**
     * Prepends the value specified as the value paramter at the beginning of the
     * <code>byte[]</code> stored in memcached under the given key.
     * 
     * @param key the key to prepend <code>value</code> to
     * @param value the object whose serialzied form will be prepended to the
     * data stored in <code>key</code>
     * @param hashCode if not null, then the int hashcode to use
     * @return true/false indicating success
     */
    @Trace(leaf=true)
    public boolean prepend( String key, Object value, Integer hashCode )
    {
        boolean result = Weaver.callOriginal();
        // Prepend mirrors append: the host is resolved from the key and the optional hashCode.
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_PREPEND, sockIOPool.getHost(key, hashCode));
        return result;
    }

    /**
     * Prepends the value specified as the value paramter at the beginning of the
     * <code>byte[]</code> stored in memcached.
     * 
     * @param key the key to prepend <code>value</code> to
     * @param value the object whose serialzied form will be prepended to the
     * data stored in <code>key</code>
     * @return true/false indicating success
     */
    @Trace(leaf=true)
    public boolean prepend( String key, Object value )
    {
        boolean result = Weaver.callOriginal();
        MemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), OP_PREPEND, sockIOPool.getHost(key));
        return result;
    }

}
