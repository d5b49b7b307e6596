/*
 * Runs DefaultHttpClient inside a traced method and checks the external-call metric and the
 * cross-process headers the agent adds. The local server captures the id header it receives and
 * answers with an app-data header. The first test compares that id with the transaction's guid and
 * looks for the reply in the transaction's inbound list. The second test checks the host name used
 * when the host can't be resolved.
 */
package com.bw.monitor.transform.httpclient40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

/**
 * DefaultHttpClient against a local JDK HttpServer that answers the agent's id header with app data.
 */
public class HttpClientTest {

    /**
     * The field is volatile because the server's handler thread writes it and the test thread
     * reads it.
     */
    private volatile String seenId;

    @Test
    public void executeIsAnExternalCallCarryingHeaders() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seenId = ex.getRequestHeaders().getFirst("X-BlueWare-ID");
            ex.getResponseHeaders().set("x-blueware-app-data", "peer;Peer");
            // A length of -1 sends the response with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            TransactionRecord tx = call("http://127.0.0.1:" + server.getAddress().getPort() + "/x");
            assertTrue(tx.toString(), tx.metrics.contains("External/127.0.0.1/CommonsHttp"));
            assertEquals(tx.guid, seenId);
            assertTrue(tx.toString(), tx.inbound.contains("response:peer;Peer"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unresolvableHostIsNamedUnknownHost() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so execute fails and the
        // metric uses UnknownHost in place of a host.
        TransactionRecord tx = call("http://no-such-host.invalid/");
        assertTrue(tx.toString(), tx.metrics.contains("External/UnknownHost/CommonsHttp"));
    }

    /**
     * Takes the last ended transaction, which is expected to be the one get just ended.
     */
    private TransactionRecord call(String uri) {
        get(uri);
        List<TransactionRecord> ended = Recorder.ended();
        return ended.get(ended.size() - 1);
    }

    /**
     * dispatcher = true makes each get call its own transaction; the exception is swallowed so
     * call can still read the record of a failed request.
     */
    @Trace(dispatcher = true)
    private void get(String uri) {
        try {
            new DefaultHttpClient().execute(new HttpGet(uri));
        } catch (Exception e) {
            // recorded by the agent
        }
    }
}
