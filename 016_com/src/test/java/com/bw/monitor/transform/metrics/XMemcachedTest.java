package com.bw.monitor.transform.metrics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.util.List;
import java.util.concurrent.Callable;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;

import org.junit.Test;

/**
 * Drives xmemcached against the local memcached with the agent attached and this part woven.
 */
public class XMemcachedTest {

    private static final String OP = "Datastore/operation/Memcached/";

    @Test
    public void commandsAreRecordedWithTheServer() throws Exception {
        TransactionRecord tx = inClient("127.0.0.1:11211", c -> {
            c.set("p016", 0, "v");
            // A get with a single key is recorded as get_one.
            return c.get("p016");
        });
        assertTrue(tx.toString(), tx.metrics.contains(OP + "set"));
        assertTrue(tx.toString(), tx.metrics.contains(OP + "get_one"));
        assertTrue(tx.toString(), tx.rollups.stream()
                .anyMatch(r -> r.startsWith("Datastore/instance/Memcached/") && r.endsWith("/11211")));
    }

    @Test
    public void sendFailureIsNoticedAndRethrown() throws Exception {
        TransactionRecord tx = inClient("127.0.0.1:1", c -> {
            try {
                // Nothing is expected to listen on port 1, so the get throws. Catching it here
                // shows the exception was passed on to the caller, while the transaction must
                // still record it.
                c.get("p016");
                throw new AssertionError("not rethrown");
            } catch (MemcachedException expected) {
                return null;
            }
        });
        assertTrue(tx.toString(), tx.errors.toString().contains("MemcachedException"));
    }

    @Test
    public void switchTurnsRecordingOff() throws Exception {
        // Cleared in finally so the switch cannot turn recording off for later tests.
        System.setProperty("xmemcache.enable", "false");
        try {
            TransactionRecord tx = inClient("127.0.0.1:11211", c -> c.get("p016"));
            assertFalse(tx.toString(), tx.metrics.contains(OP + "get_one"));
        } finally {
            System.clearProperty("xmemcache.enable");
        }
    }

    /**
     * Lets each test's lambda use the client and throw checked exceptions.
     */
    interface Work {
        Object with(MemcachedClient client) throws Exception;
    }

    private TransactionRecord inClient(String server, Work work) throws Exception {
        MemcachedClient client = new XMemcachedClientBuilder(server).build();
        try {
            run(() -> work.with(client));
        } finally {
            // Runs even when the work throws, so no client is left running.
            client.shutdown();
        }
        List<TransactionRecord> ended = Recorder.ended();
        // Assumes run's transaction is the last one ended.
        return ended.get(ended.size() - 1);
    }

    @Trace(dispatcher = true)
    private void run(Callable<Object> work) throws Exception {
        work.call();
    }
}
