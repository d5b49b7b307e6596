package com.bw.monitor.transform.metrics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.danga.MemCached.MemCachedClient;
import com.danga.MemCached.SockIOPool;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the danga client against the local memcached with the agent attached and this part woven.
 */
public class MemCachedClientTest {

    /**
     * Prefix of the per-operation metric names, e.g. Datastore/operation/Memcached/set.
     */
    private static final String OP = "Datastore/operation/Memcached/";
    private static MemCachedClient client;

    @BeforeClass
    public static void connect() {
        SockIOPool pool = SockIOPool.getInstance("p030");
        pool.setServers(new String[] {"127.0.0.1:11211"});
        pool.initialize();
        // javac sees this part's abstract MemCachedClient; at run time this extends the library's
        client = new MemCachedClient("p030") {
        };
    }

    @Test
    public void operationsAreRecordedWithThePoolsServer() {
        TransactionRecord tx = inTransaction(() -> {
            client.set("p030", "v");
            client.append("p030", "w");
            client.prepend("p030", "u");
            client.gets("p030");
            client.delete("p030");
        });
        for (String op : new String[] {"set", "append", "prepend", "gets", "delete"})
            assertTrue(tx.toString(), tx.metrics.contains(OP + op));
        assertTrue(tx.toString(), tx.rollups.contains("Datastore/instance/Memcached/127.0.0.1/11211"));
    }

    @Test
    public void switchTurnsRecordingOff() {
        System.setProperty("memcache.enable", "false");
        try {
            TransactionRecord tx = inTransaction(() -> client.gets("p030"));
            assertFalse(tx.toString(), tx.metrics.contains(OP + "gets"));
        } finally {
            // Cleared in finally so the property does not carry over into tests that run
            // afterwards.
            System.clearProperty("memcache.enable");
        }
    }

    /**
     * Runs the work in its own transaction and returns the newest ended record, the one run
     * started.
     */
    private TransactionRecord inTransaction(Runnable work) {
        run(work);
        List<TransactionRecord> ended = Recorder.ended();
        return ended.get(ended.size() - 1);
    }

    @Trace(dispatcher = true)
    private void run(Runnable work) {
        work.run();
    }
}
