/*
 * Runs driver 3.0.0-beta3 against an in-memory mongo-java-server in three ways: legacy
 * DBCollection calls made by name, MongoCollection operations, and driver operations executed
 * directly on a ClusterBinding. assertRecorded checks that each operation gets its operation
 * metric, a statement rollup under the collection name, and the server's instance rollup. The
 * binding test checks that the woven operations release every connection source they take.
 */
package com.bw.monitor.transform.metrics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.mongodb.BasicDBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoNamespace;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.binding.ClusterBinding;
import com.mongodb.bulk.InsertRequest;
import com.mongodb.client.MongoCollection;
import com.mongodb.connection.Cluster;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.beans.Statement;
import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonJavaScript;
import org.bson.Document;
import org.bson.codecs.BsonDocumentCodec;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives driver 3.0.0-beta3 against mongo-java-server in this JVM with this part woven.
 */
public class Mongodb3Test {

    /**
     * Created when the class loads and bound in start.
     */
    private static MongoServer server = new MongoServer(new MemoryBackend());
    private static MongoClient client;

    @BeforeClass
    public static void start() {
        client = new MongoClient("127.0.0.1", server.bind().getPort());
    }

    @Test
    public void legacyWritesAreRecorded() {
        // DBCollection compiles against this part's weave class: its API is called by name
        Object coll = client.getDB("test").getCollection("legacy");
        TransactionRecord tx = inTransaction(() -> {
            call(coll, "save", new BasicDBObject("a", 1)); // no _id: inserts
            // An empty query matches the saved document, and the call is recorded as update.
            call(coll, "update", new BasicDBObject(), new BasicDBObject("a", 2));
            call(coll, "remove", new BasicDBObject());
        });
        assertRecorded(tx, "legacy", "insert", "update", "remove");
    }

    @Test
    public void operationsAreRecorded() {
        MongoCollection<Document> coll = client.getDatabase("test").getCollection("ops");
        String js = "function() {}";
        TransactionRecord tx = inTransaction(() -> {
            coll.insertOne(new Document("a", 1)); // a bulk write
            coll.find().first();
            coll.count();
            // A $match pipeline returns its results inline and is recorded as aggregate; the $out
            // pipeline below is recorded as aggregateToCollection.
            coll.aggregate(asList(new Document("$match", new Document()))).first();
            coll.aggregate(asList(new Document("$out", "copy"))).batchSize(9).first(); // beta3 needs a batch size
            coll.createIndex(new Document("a", 1));
            // the server lacks map-reduce: both kinds are recorded, then refused
            refused(() -> coll.mapReduce(js, js).first());
            refused(() -> coll.mapReduce(js, js).collectionName("out").first());
        });
        assertRecorded(tx, "ops", "insert", "find", "count", "aggregate", "aggregateToCollection", "createIndex",
                "mapReduceWithInline", "mapReduceToCollection");
    }

    @Test
    public void connectionSourcesTakenForTheAddressAreReleased() throws Exception {
        // getCluster is not public, so it is reached by reflection.
        Method getCluster = Mongo.class.getDeclaredMethod("getCluster");
        getCluster.setAccessible(true);
        // Each connection source taken from the binding raises its count until the source is
        // released. Ending at 1, as created, shows every source was released.
        ClusterBinding binding = new ClusterBinding((Cluster) getCluster.invoke(client), ReadPreference.primary());
        MongoNamespace ns = new MongoNamespace("test", "released");
        List<BsonDocument> match = asList(BsonDocument.parse("{$match: {}}"));
        BsonJavaScript js = new BsonJavaScript("function() {}");
        // Arguments: namespace, insert requests, ordered flag and write concern.
        execute(binding, "MixedBulkWriteOperation", ns, asList(new InsertRequest(new BsonDocument())), true, WriteConcern.ACKNOWLEDGED);
        execute(binding, "FindOperation", ns, new BsonDocumentCodec());
        execute(binding, "CountOperation", ns);
        execute(binding, "AggregateOperation", ns, match, new BsonDocumentCodec());
        execute(binding, "AggregateToCollectionOperation", ns, asList(BsonDocument.parse("{$out: 'copy'}")));
        execute(binding, "CreateIndexOperation", ns, BsonDocument.parse("{a: 1}"));
        // The server refuses map-reduce; execute accepts that refusal.
        execute(binding, "MapReduceWithInlineResultsOperation", ns, js, js, new BsonDocumentCodec());
        execute(binding, "MapReduceToCollectionOperation", ns, js, js, "out");
        assertEquals(1, binding.getCount());
    }

    /** Runs a driver operation on the binding, by name: this part's weave classes stand in its place here. */
    private static void execute(ClusterBinding binding, String operation, Object... args) throws Exception {
        // Picks a public constructor only by its parameter count.
        for (Constructor<?> c : Class.forName("com.mongodb.operation." + operation).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                Object op = c.newInstance(args);
                for (Method m : op.getClass().getMethods()) {
                    // Uses the execute overload whose first parameter takes a ClusterBinding,
                    // whether it is the read or the write one.
                    if (m.getName().equals("execute") && m.getParameterTypes()[0].isInstance(binding)) {
                        try {
                            Object result = m.invoke(op, binding);
                            // Results such as cursors are closed, so they let go of what they hold
                            // before the count is checked.
                            if (result instanceof Closeable)
                                ((Closeable) result).close();
                        } catch (InvocationTargetException e) {
                            // Server refusals arrive wrapped; only a MongoCommandException is
                            // accepted.
                            assertTrue(e.getCause().toString(), e.getCause() instanceof MongoCommandException);
                        }
                        return;
                    }
                }
            }
        }
        // Reached when no constructor with the right count has a matching execute method.
        throw new AssertionError(operation);
    }

    private static void refused(Runnable work) {
        try {
            work.run();
        } catch (MongoCommandException expected) {
        }
    }

    private static void assertRecorded(TransactionRecord tx, String coll, String... ops) {
        for (String op : ops) {
            assertTrue(tx.toString(), tx.metrics.contains("Datastore/operation/MongoDB/" + op));
            assertTrue(tx.toString(), tx.rollups.contains("Datastore/statement/MongoDB/" + coll + "/" + op));
        }
        assertTrue(tx.toString(), tx.rollups.contains("Datastore/instance/MongoDB/127.0.0.1/" + server.getLocalAddress().getPort()));
    }

    private static void call(Object target, String name, Object... args) {
        try {
            // Statement finds the method by name and the runtime argument types, so it calls the
            // real driver class.
            new Statement(target, name, args).execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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
