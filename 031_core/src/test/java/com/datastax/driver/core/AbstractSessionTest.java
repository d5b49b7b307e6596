/*
 * Starts an in-JVM Cassandra node, connects the driver on port 19031 and creates keyspace ks with
 * table t. A single dispatcher transaction then runs an insert, an update, a select and a delete.
 * Each one must yield a Datastore operation metric and a statement rollup for ks.t, and the
 * transaction must carry one instance rollup naming the resolved host and the port.
 */
package com.datastax.driver.core;

import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import org.apache.cassandra.service.CassandraDaemon;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives driver 3.11.5 against a Cassandra 5.0 node in this JVM (test resources) with this part woven.
 */
public class AbstractSessionTest {

    private static Session session;

    @BeforeClass
    public static void start() throws Exception {
        // Clears what a previous run left under target/cassandra before the node activates.
        delete(new File("target/cassandra"));
        new CassandraDaemon(true).activate();
        session = Cluster.builder().addContactPoint("127.0.0.1").withPort(19031).withoutJMXReporting().build().connect();
        session.execute("CREATE KEYSPACE ks WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        session.execute("CREATE TABLE ks.t (k int PRIMARY KEY, v int)");
    }

    @Test
    public void cqlStatementsAreRecordedAsCassandraCalls() throws Exception {
        TransactionRecord tx = inTransaction(() -> {
            session.execute("INSERT INTO ks.t (k, v) VALUES (1, 1)");
            session.execute("UPDATE ks.t SET v = 2 WHERE k = 1");
            session.execute("SELECT v FROM ks.t WHERE k = 1");
            session.execute("DELETE FROM ks.t WHERE k = 1");
        });
        for (String op : new String[] {"insert", "update", "select", "delete"}) {
            assertTrue(tx.toString(), tx.metrics.contains("Datastore/operation/Cassandra/" + op));
            assertTrue(tx.toString(), tx.rollups.contains("Datastore/statement/Cassandra/ks.t/" + op));
        }
        String host = InetAddress.getByName("127.0.0.1").getHostName();
        assertTrue(tx.toString(), tx.rollups.contains("Datastore/instance/Cassandra/" + host + "/19031"));
    }

    private static void delete(File f) {
        // Deletes depth-first because File.delete removes only empty directories; listFiles
        // returns null for plain files and missing paths, which ends the recursion.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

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
