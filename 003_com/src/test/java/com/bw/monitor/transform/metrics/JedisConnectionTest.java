package com.bw.monitor.transform.metrics;

import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Drives Jedis against the local redis-server with the agent attached and this part woven.
 */
public class JedisConnectionTest {

    @Test
    public void commandsAreRecordedAsRedisCalls() {
        TransactionRecord tx = inTransaction(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.set("part003", "v");
                jedis.get("part003");
            }
        });
        assertTrue(tx.toString(), tx.metrics.contains("Datastore/operation/Redis/set"));
        assertTrue(tx.toString(), tx.metrics.contains("Datastore/operation/Redis/get"));
        assertTrue(tx.toString(), tx.rollups.contains("Datastore/instance/Redis/127.0.0.1/6379"));
    }

    @Test
    public void connectionFailureIsNoticedAndReachesTheCaller() {
        // Set from inside the lambda, which cannot assign a local variable.
        AtomicBoolean caught = new AtomicBoolean();
        TransactionRecord tx = inTransaction(() -> {
            // Nothing is expected to listen on port 1, so ping fails to connect.
            try (Jedis jedis = new Jedis("127.0.0.1", 1)) {
                jedis.ping();
            } catch (JedisConnectionException e) {
                caught.set(true);
            }
        });
        assertTrue(caught.get());
        assertTrue(tx.toString(), tx.errors.toString().contains("JedisConnectionException"));
    }

    /**
     * The last ended record is taken as this test's transaction, the one the traced run just
     * ended.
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
