/*
 * Starts a JDK HttpServer on a free loopback port that stores the request's cross-process ID
 * header and replies 204 with no body, then calls it from the traced get method. The test expects
 * the stored header to equal the calling transaction's guid. It also expects the transaction to
 * list exactly one outbound id, even though get calls both connect and getInputStream.
 */
package com.bw.monitor.transform.httpurlconnection;

import static org.junit.Assert.assertEquals;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;

import org.junit.Test;

/**
 * Calls a local JDK HTTP server through the JDK's HttpURLConnection with this part woven into it.
 */
public class HttpURLConnectionTest {

    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String seen;

    @Test
    public void requestCarriesTheCrossProcessHeaderOnce() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen = exchange.getRequestHeaders().getFirst("X-BlueWare-ID");
            // A length of -1 sends no body, so the read loop ends at once.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            get(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
        List<TransactionRecord> ended = Recorder.ended();
        TransactionRecord tx = ended.get(ended.size() - 1);
        assertEquals(tx.toString(), tx.guid, seen);
        // connect() set it; getInputStream() found the connection connected
        assertEquals(tx.toString(), 1, tx.outbound.size());
    }

    @Trace(dispatcher = true)
    private void get(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.connect();
        try (InputStream in = connection.getInputStream()) {
            // Reads the response to end of stream.
            while (in.read() >= 0) {
            }
        }
    }
}
