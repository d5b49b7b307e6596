/*
 * Serves a Greeter bean through Spark skeletons and checks the server-side transaction each call
 * produces. The TCP tests deploy the bean as GreeterHome on a local SparkTcpServer and call it
 * through a SparkTcpConnection, either inside the traced call method or outside any transaction.
 * The HTTP test writes a method key and arguments to a stream and passes them straight to a
 * SparkSkeleton's invoke. Each server transaction is expected to be a web transaction named
 * EJB/<interface>/greet, linked to a caller's guid only when the call came from a traced caller.
 */
package com.talvazo.ejb.spark;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.*;
import com.talvazo.ejb.spark.tcp.SparkTcpConnection;
import com.talvazo.ejb.spark.tcp.server.SparkTcpServer;
import com.talvazo.spark.io.SerializerFactory;
import com.talvazo.spark.server.SparkSkeleton;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** EJB calls reach the skeletons over TCP (client side woven by 041) and HTTP. */
public class SkeletonTest {
    public interface Greeter {
        String greet(String name);
    }

    static final Greeter BEAN = name -> "hi " + name;
    /**
     * Built from the nested interface's binary name, e.g.
     * EJB/com.talvazo.ejb.spark.SkeletonTest$Greeter/greet.
     */
    static final String NAME = "EJB/" + Greeter.class.getName() + "/greet";

    @Test
    public void tcpCallIsNamedAndReadsCallerMetadata() throws Throwable {
        try (SparkTcpServer server = new SparkTcpServer(new InetSocketAddress("127.0.0.1", 0))) {
            server.deploy("GreeterHome", Greeter.class, BEAN);
            assertEquals("hi bob", call(new SparkTcpConnection("127.0.0.1", server.getPort()), "GreeterHome"));
        }
        List<TransactionRecord> ended = Recorder.ended();
        // The server transaction ends before the caller's, so it is second newest and the caller's
        // call transaction is newest.
        TransactionRecord server = ended.get(ended.size() - 2), caller = ended.get(ended.size() - 1);
        assertEquals(NAME, server.name);
        assertTrue(server.web);
        // The server's inbound list must hold exactly the caller's guid.
        assertEquals(Arrays.asList(caller.guid), server.inbound);
    }

    @Test
    public void untaggedCallAfterAFailedTaggedOneIsNotLinked() throws Throwable {
        try (SparkTcpServer server = new SparkTcpServer(new InetSocketAddress("127.0.0.1", 0))) {
            server.deploy("GreeterHome", Greeter.class, BEAN);
            try {
                // Looking up a home that was never deployed must throw IllegalArgumentException;
                // fail runs only if it does not.
                call(new SparkTcpConnection("127.0.0.1", server.getPort()), "NoSuchHome");
                fail();
            } catch (IllegalArgumentException expected) {
            }
            // A fresh connection, used outside any traced method, so this call has no caller
            // transaction to carry.
            SparkConnection untagged = new SparkTcpConnection("127.0.0.1", server.getPort());
            assertEquals("hi ann", ((EjbLocator) untagged.lookup("GreeterHome")).narrow(Greeter.class).greet("ann"));
        }
        TransactionRecord last = null;
        // Scans a copy of all ended transactions and keeps the last one with the EJB name, which
        // belongs to the untagged call; its inbound list must be empty, so nothing from the failed
        // tagged call carried over.
        for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
            if (r.name.equals(NAME))
                last = r;
        assertEquals(Arrays.asList(), last.inbound);
    }

    @Test
    public void httpCallIsNamedByMethod() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(body);
        // The request body is the method key (method name plus parameter type), written with
        // writeUTF, followed by the argument array.
        out.writeUTF("greet_String");
        out.writeObject(new Object[] {"ann"});
        out.close();
        // the constructor is the stand-in's; the weave class (first on the compile class path) lacks it
        SparkSkeleton skeleton = SparkSkeleton.class.getConstructor(Class.class).newInstance(Greeter.class);
        // Called directly with no caller transaction; the reply written to the throwaway output
        // stream is not checked.
        skeleton.invoke(BEAN, new ByteArrayInputStream(body.toByteArray()), new ByteArrayOutputStream(), new SerializerFactory());
        List<TransactionRecord> ended = Recorder.ended();
        TransactionRecord tx = ended.get(ended.size() - 1);
        assertEquals(NAME, tx.name);
        assertTrue(tx.web);
    }

    @Trace(dispatcher = true)
    String call(SparkConnection connection, String home) throws Throwable {
        return ((EjbLocator) connection.lookup(home)).narrow(Greeter.class).greet("bob");
    }
}
