/*
 * Runs Jedis commands, most of them inside a @Trace(dispatcher = true) method so that a
 * transaction is recorded, and then inspects the last transaction Recorder.ended() holds. Port 1
 * is used as a port with no server behind it, to force JedisConnectionException. The last test
 * reads the agent's private redisDbs map by reflection, to follow the database chosen with
 * select() for a client.
 */
package redis.clients.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Drives Jedis 2.7.2 against the local redis-server with the agent attached and this part woven.
 */
public class JedisTest {

    @Test
    public void commandsAreRecordedAsRedisCalls() {
        // Each command should appear as a datastore metric named by its operation, and the
        // connection as a rollup named by host and port.
        TransactionRecord tx = inTransaction(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.set("part057", "v");
                jedis.get("part057");
            }
        });
        assertTrue(tx.toString(), tx.metrics.contains("Datastore/operation/Redis/set"));
        assertTrue(tx.toString(), tx.metrics.contains("Datastore/operation/Redis/get"));
        assertTrue(tx.toString(), tx.rollups.contains("Datastore/instance/Redis/127.0.0.1/6379"));
    }

    @Test
    public void connectionFailureIsNoticedAndRethrown() {
        TransactionRecord tx = inTransaction(() -> {
            // No server is expected on port 1, so get() should fail to connect; the AssertionError
            // fires only if it returns.
            try (Jedis jedis = new Jedis("127.0.0.1", 1)) {
                jedis.get("part057");
                throw new AssertionError("not rethrown");
            } catch (JedisConnectionException expected) {
            }
        });
        // The exception is caught inside the traced method, so the error in the transaction shows
        // it was noticed inside Jedis before being rethrown.
        assertTrue(tx.toString(), tx.errors.toString().contains("JedisConnectionException"));
    }

    @Test
    public void selectOnABrokenConnectionRethrows() {
        // Runs outside any transaction: only checks that select() still lets the exception out.
        try (Jedis jedis = new Jedis("127.0.0.1", 1)) {
            jedis.select(2);
            throw new AssertionError("not rethrown");
        } catch (JedisConnectionException expected) {
        }
    }

    @Test
    public void selectedDatabaseIsKeptUntilClose() throws Exception {
        // The field is looked up on the runtime class of privateApi by its exact name; a different
        // name gives NoSuchFieldException.
        Field f = AgentBridge.privateApi.getClass().getDeclaredField("redisDbs");
        f.setAccessible(true);
        Map<?, ?> dbs = (Map<?, ?>) f.get(AgentBridge.privateApi);
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        // The map is keyed by the client's hashCode, and select(2) is expected to store the number
        // as the string "2".
        int client = jedis.getClient().hashCode();
        jedis.select(2);
        assertEquals("2", dbs.get(client));
        jedis.close();
        // Closing the connection is expected to remove the client's entry.
        assertNull(dbs.get(client));
    }

    /**
     * Takes the last element on the assumption that the transaction started by run() is the latest
     * to end.
     */
    private TransactionRecord inTransaction(Runnable work) {
        run(work);
        List<TransactionRecord> ended = Recorder.ended();
        return ended.get(ended.size() - 1);
    }

    /**
     * dispatcher = true lets run() start a transaction in which the work's Jedis calls are
     * recorded.
     */
    @Trace(dispatcher = true)
    private void run(Runnable work) {
        work.run();
    }
}
