package com.bw.monitor.transform.metrics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.MemcachedClientIF;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives spymemcached against the local memcached with the agent attached and this part woven.
 */
public class SpyMemcachedTest {

    /**
     * Prefix of the per-operation metric names; the operation part is lower case, with getBulk
     * showing as asyncgetbulk.
     */
    private static final String OP = "Datastore/operation/Memcached/";
    private static MemcachedClientIF client;

    @BeforeClass
    public static void connect() throws Exception {
        // javac sees this part's MemcachedClient: use the library's members through its interface
        client = (MemcachedClientIF) new MemcachedClient(new DefaultConnectionFactory(),
                AddrUtil.getAddresses("127.0.0.1:11211"));
    }

    @AfterClass
    public static void shutdown() {
        client.shutdown();
    }

    @Test
    public void clientCallsAreRecordedWithTheServer() {
        TransactionRecord tx = inTransaction(() -> {
            client.set("p002", 0, "v");
            client.append(0, "p002", "w");
            client.gets("p002");
            client.getBulk("p002");
            client.delete("p002");
        });
        for (String op : new String[] {"set", "append", "gets", "asyncgetbulk", "delete"})
            assertTrue(tx.toString(), tx.rollups.contains(OP + op));
        // The instance rollup has the host in the middle and ends with the port, so only its two
        // ends are matched.
        assertTrue(tx.toString(), tx.rollups.stream()
                .anyMatch(r -> r.startsWith("Datastore/instance/Memcached/") && r.endsWith("/11211")));
    }

    @Test
    public void aLaterClientLeavesTheServerOfThisOne() throws Exception {
        // A loopback socket with backlog 1 that accepts connections but never speaks memcached,
        // only so that a second client exists with another address.
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ((MemcachedClientIF) new MemcachedClient(new DefaultConnectionFactory(),
                    AddrUtil.getAddresses("127.0.0.1:" + other.getLocalPort()))).shutdown();
        }
        // The first client's calls must still be recorded against 11211, not against the port of
        // the client made later.
        TransactionRecord tx = inTransaction(() -> client.get("p002"));
        assertTrue(tx.toString(), tx.rollups.stream().anyMatch(r -> r.endsWith("/11211")));
    }

    @Test
    public void queuedOperationsAreRecorded() {
        TransactionRecord tx = inTransaction(SpyMemcachedTest::queueSeveral);
        // Checked in the transaction's metrics, where one incr entry is enough.
        assertTrue(tx.toString(), tx.metrics.contains(OP + "incr"));
    }

    /**
     * The buffer of a queued operation is read after it is queued, and the I/O thread may write
     * (and so clear) it first: of several operations, some are still queued when read.
     */
    private static void queueSeveral() {
        for (int i = 0; i < 20; i++)
            client.asyncIncr("p002n", 1);
    }

    @Test
    public void queueFailureIsNoticedAndRethrown() {
        TransactionRecord tx = inTransaction(() -> {
            Thread.currentThread().interrupt(); // the node refuses to queue on an interrupted thread
            try {
                client.asyncIncr("p002n", 1);
                // Thrown only if the call returned; it is not an IllegalStateException, so it
                // escapes the catch and fails the test.
                throw new AssertionError("not rethrown");
            } catch (IllegalStateException expected) {
            } finally {
                // Clears the interrupt flag whatever happened, so later work on this JUnit thread
                // is not refused too.
                Thread.interrupted();
            }
        });
        assertTrue(tx.toString(), tx.errors.toString().contains("IllegalStateException"));
    }

    @Test
    public void switchTurnsRecordingOff() {
        System.setProperty("spymemcache.enable", "false");
        try {
            TransactionRecord tx = inTransaction(SpyMemcachedTest::queueSeveral);
            assertFalse(tx.toString(), tx.metrics.contains(OP + "incr"));
        } finally {
            // Cleared so tests run after this one record incr calls again.
            System.clearProperty("spymemcache.enable");
        }
    }

    /**
     * Takes the last ended record, counting on nothing else ending a transaction meanwhile; an
     * empty list throws IndexOutOfBoundsException.
     */
    private TransactionRecord inTransaction(Runnable work) {
        run(work);
        List<TransactionRecord> ended = Recorder.ended();
        return ended.get(ended.size() - 1);
    }

    /**
     * The dispatcher trace makes this call a transaction of its own, which ends when it returns
     * and so is recorded before inTransaction reads the list.
     */
    @Trace(dispatcher = true)
    private void run(Runnable work) {
        work.run();
    }
}
