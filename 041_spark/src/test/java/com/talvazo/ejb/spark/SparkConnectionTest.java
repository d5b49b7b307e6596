/*
 * Deploys a Greeter as GreeterHome on a local SparkTcpServer and calls it from the traced call
 * method through a SparkTcpConnection. The test then expects the newest ended transaction, the
 * caller's, to hold an ExternalEjb metric named by home and method, and to list its own guid as
 * its only outbound id.
 */
package com.talvazo.ejb.spark;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.*;
import com.talvazo.ejb.spark.tcp.SparkTcpConnection;
import com.talvazo.ejb.spark.tcp.server.SparkTcpServer;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/** Calls an EJB over TCP on 127.0.0.1 through a looked-up home. */
public class SparkConnectionTest {
    public interface Greeter {
        String greet(String name);
    }

    @Test
    public void callsCarryMetadataAndAreNamedByHomeAndMethod() throws Throwable {
        // Port 0 picks a free port; the server is closed before the transaction is read.
        try (SparkTcpServer server = new SparkTcpServer(new InetSocketAddress("127.0.0.1", 0))) {
            server.deploy("GreeterHome", Greeter.class, (Greeter) name -> "hi " + name);
            assertEquals("hi bob", call(new SparkTcpConnection("127.0.0.1", server.getPort())));
        }
        List<TransactionRecord> ended = Recorder.ended();
        TransactionRecord tx = ended.get(ended.size() - 1);
        assertTrue(tx.toString(), tx.metrics.contains("ExternalEjb/GreeterHome/greet"));
        // outbound must have exactly one entry, equal to the transaction's own guid.
        assertEquals(Collections.singletonList(tx.guid), tx.outbound);
    }

    @Trace(dispatcher = true)
    String call(SparkConnection connection) throws Throwable {
        return ((EjbLocator) connection.lookup("GreeterHome")).narrow(Greeter.class).greet("bob");
    }
}
