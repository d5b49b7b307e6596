/*
 * Starts one Jetty server on a loopback port with a catch-all servlet whose behaviour depends on
 * the URI, then drives it with HttpURLConnection and checks the web transactions the agent
 * records. The servlet throws for /fail and suspends a continuation for /async, handing it to the
 * test through a queue. For other paths it writes a page with an empty head, flushing unless the
 * URI is /noflush. Tests look transactions up by the name WebTransaction/Uri plus the path,
 * polling the recorder for a bounded number of tries.
 */
package com.bw.monitor.transform.jetty7;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import java.net.*;
import java.util.Scanner;
import java.util.concurrent.*;
import javax.servlet.ServletException;
import javax.servlet.http.*;
import org.eclipse.jetty.continuation.*;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.*;
import org.junit.*;

public class JettyServerTest {
    static HandlerWrapper server; // the Server class compiles here as its weave class
    /**
     * Filled on the servlet thread and drained by the async test, which blocks on take until the
     * request is suspended.
     */
    static BlockingQueue<Continuation> suspended = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        // Loaded by name and reached through HandlerWrapper and reflection, so no call binds to
        // the Server class that this module compiles.
        server = (HandlerWrapper) Class.forName("org.eclipse.jetty.server.Server")
                .getConstructor(InetSocketAddress.class).newInstance(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        // ErrorPageErrorHandler turns the /fail exception into the 500 response the test checks.
        context.setErrorHandler(new ErrorPageErrorHandler());
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException, ServletException {
                if (req.getRequestURI().equals("/fail"))
                    throw new ServletException("boom");
                if (req.getRequestURI().equals("/async")) {
                    Continuation c = ContinuationSupport.getContinuation(req);
                    // Suspending with the response lets the test write to it later through the
                    // continuation.
                    c.suspend(resp);
                    suspended.add(c);
                    return;
                }
                resp.getWriter().print("<html><head></head></html>");
                if (!req.getRequestURI().equals("/noflush"))
                    resp.flushBuffer(); // commits inside the transaction
            }
        }), "/*");
        server.setHandler(context);
        server.start();
    }

    @Test
    public void pageGetsTheScript() throws Exception {
        // The page's empty head is expected to come back with a script injected at its start.
        assertTrue(body(get("/page", false)).contains("<head><script"));
    }

    @Test
    public void appDataHeaderAnswersTheRequestId() throws Exception {
        // One path commits inside the servlet and the other leaves the commit to Jetty; the header
        // is expected in both cases.
        for (String uri : new String[] {"/header", "/noflush"}) {
            String header = get(uri, true).getHeaderField("x-blueware-app-data");
            TransactionRecord tx = ended(uri, 50);
            // Expected form: the transaction's guid, a semicolon, then its name.
            assertEquals(tx.guid + ";WebTransaction/Uri" + uri, header);
        }
    }

    @Test
    public void servletExceptionIsReported() throws Exception {
        assertEquals(500, get("/fail", false).getResponseCode());
        assertTrue(ended("/fail", 50).errors.toString().contains("boom"));
    }

    @Test
    public void suspendedRequestEndsWhenCompleted() throws Exception {
        // Runs on another thread because reading the reply blocks until the continuation
        // completes.
        Future<String> reply = Executors.newSingleThreadExecutor().submit(() -> body(get("/async", false)));
        Continuation c = suspended.take();
        Thread.sleep(300); // the dispatch returns meanwhile
        // Uses one try only, since the point is that the transaction has not ended while the
        // request is suspended.
        assertNull(ended("/async", 1));
        c.getServletResponse().getWriter().print("done");
        c.complete();
        assertEquals("done", reply.get(5, TimeUnit.SECONDS));
        assertNotNull(ended("/async", 50));
    }

    static HttpURLConnection get(String path, boolean id) throws Exception {
        // The server was bound to port 0, so the real port is read from its first connector.
        int port = ((Connector[]) server.getClass().getMethod("getConnectors").invoke(server))[0].getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // With this header set, the tests expect the x-blueware-app-data response header.
        if (id)
            c.setRequestProperty("X-BlueWare-ID", "caller");
        return c;
    }

    static String body(HttpURLConnection c) throws Exception {
        // The \A delimiter makes the whole stream one token.
        return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
    }

    /**
     * Returns null instead of failing, so callers can assert absence; each try sleeps 100 ms after
     * scanning.
     */
    static TransactionRecord ended(String uri, int tries) throws Exception {
        for (int i = 0; i < tries; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals("WebTransaction/Uri" + uri))
                    return tx;
        return null;
    }
}
