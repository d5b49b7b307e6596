/*
 * Runs the 2.x driver against an in-memory mongo-java-server whose command handler drops wtimeout
 * before handling a command. The tests share collection c in database test. Each test runs its
 * calls inside a dispatcher transaction and inspects the last ended transaction. The server is
 * shut down once all the tests have run.
 */
package com.bw.monitor.transform.metrics29;

import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.WriteConcern;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.util.List;
import java.util.concurrent.CompletionStage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the 2.x driver against mongo-java-server in this JVM with this part woven.
 */
public class MongoCollectionTest {

    private static MongoServer server;
    private static DBCollection coll;

    @BeforeClass
    public static void start() throws Exception {
        // the server refuses getlasterror's "wtimeout", which 2.6.5 always sends
        server = new MongoServer(new MemoryBackend() {
            @Override
            public CompletionStage<Document> handleCommandAsync(Channel ch, String db, String cmd, Document query) {
                // Removing the field lets the server accept getlasterror.
                query.remove("wtimeout");
                return super.handleCommandAsync(ch, db, cmd, query);
            }
        });
        // bind picks the port; the instance rollup check reads it again from the server.
        int port = server.bind().getPort();
        coll = new Mongo("127.0.0.1", port).getDB("test").getCollection("c");
    }

    @AfterClass
    public static void stop() {
        server.shutdownNow();
    }

    @Test
    public void collectionCallsAreRecordedAsMongoCalls() {
        TransactionRecord tx = inTransaction(() -> {
            // SAFE makes the driver wait for the write result, so server errors come back as
            // exceptions.
            coll.insert(new DBObject[] {doc(1)}, WriteConcern.SAFE);
            // Query by _id with null fields; toArray forces the query to run.
            new DBCursor(coll, doc(1), null).toArray();
            coll.update(doc(1), new BasicDBObject("a", 2), false, false, WriteConcern.SAFE);
            coll.createIndex(new BasicDBObject("a", 1), new BasicDBObject());
            coll.remove(doc(1), WriteConcern.SAFE);
        });
        for (String op : new String[] {"insert", "find", "update", "createIndex", "remove"}) {
            assertTrue(tx.toString(), tx.metrics.contains("Datastore/operation/MongoDB/" + op));
            // Each operation needs both its operation metric and a statement rollup under the
            // collection name c.
            assertTrue(tx.toString(), tx.rollups.contains("Datastore/statement/MongoDB/c/" + op));
        }
        assertTrue(tx.toString(), tx.rollups.contains("Datastore/instance/MongoDB/127.0.0.1/" + server.getLocalAddress().getPort()));
    }

    @Test
    public void failureIsNoticedAndRethrown() {
        // A one-element array so the lambda can record the catch.
        boolean[] caught = new boolean[1];
        TransactionRecord tx = inTransaction(() -> {
            coll.insert(new DBObject[] {doc(9)}, WriteConcern.SAFE);
            try {
                // Inserting _id 9 a second time is a duplicate key; under SAFE the driver throws,
                // and the transaction must still record the error.
                coll.insert(new DBObject[] {doc(9)}, WriteConcern.SAFE);
            } catch (MongoException e) {
                caught[0] = true;
            }
        });
        assertTrue(caught[0]);
        assertTrue(tx.toString(), tx.errors.toString().contains("MongoException"));
    }

    private static DBObject doc(int id) {
        return new BasicDBObject("_id", id);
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
