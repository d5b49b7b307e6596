/*
 * Deploys one async-capable servlet at every path into an Undertow server on a free loopback port.
 * Over HTTP it checks that the agent injects the script into pages and records a transaction for a
 * servlet that throws. It also checks that an async request's transaction ends only once its
 * context completes. Results are polled from the recorder's ended transactions by name.
 */
package com.bw.monitor.transform.wildfly8;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import java.net.*;
import java.util.Scanner;
import java.util.concurrent.*;
import javax.servlet.*;
import javax.servlet.http.*;
import org.junit.*;

public class UndertowServletTest {
    static Undertow server;
    /**
     * Each async request hands its context here for the test thread to complete.
     */
    static BlockingQueue<AsyncContext> started = new LinkedBlockingQueue<>();

    public static class Page extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException, ServletException {
            String uri = req.getRequestURI();
            if (uri.equals("/fail"))
                throw new ServletException("boom");
            if (uri.startsWith("/async")) {
                // /async calls startAsync() and /async2 calls startAsync(req, resp); the test runs
                // both forms.
                started.add(uri.equals("/async") ? req.startAsync() : req.startAsync(req, resp));
                return;
            }
            if (uri.equals("/bytes"))
                resp.getOutputStream().write("<html><head></head></html>".getBytes());
            else
                resp.getWriter().print("<html><head></head></html>");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
                .setClassLoader(UndertowServletTest.class.getClassLoader()).setContextPath("/").setDeploymentName("t")
                .addServlet(Servlets.servlet("page", Page.class).addMapping("/*").setAsyncSupported(true)));
        manager.deploy();
        // Port 0 lets the system pick a free port, which get reads back from the first listener.
        server = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(manager.start()).build();
        server.start();
    }

    @Test
    public void pageIsAWebTransactionWithTheScript() throws Exception {
        assertTrue(body(get("/page")).contains("<head><script"));
        assertTrue(body(get("/bytes")).contains("<head><script"));
        assertNotNull(ended("/page", 50));
    }

    @Test
    public void throwingServletEndsItsTransaction() throws Exception {
        // The servlet's ServletException becomes a 500 answer.
        assertEquals(500, get("/fail").getResponseCode());
        assertNotNull(ended("/fail", 50));
    }

    @Test
    public void asyncRequestEndsWhenCompleted() throws Exception {
        for (String uri : new String[] {"/async", "/async2"}) {
            // A new executor per URI; each GET blocks until its context is completed.
            Future<String> reply = Executors.newSingleThreadExecutor().submit(() -> body(get(uri)));
            AsyncContext ac = started.take();
            Thread.sleep(300); // the dispatch returns meanwhile
            // One check only: the returned dispatch must not have ended the async transaction.
            assertNull(ended(uri, 1));
            ac.getResponse().getWriter().print("done");
            ac.complete();
            assertEquals("done", reply.get(5, TimeUnit.SECONDS));
            assertNotNull(ended(uri, 50));
        }
    }

    static HttpURLConnection get(String path) throws Exception {
        int port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    static String body(HttpURLConnection c) throws Exception {
        // The start-of-input delimiter returns the whole body as one token.
        return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
    }

    static TransactionRecord ended(String uri, int tries) throws Exception {
        // Up to tries checks 100 ms apart over a copy of the list; null when no transaction is
        // named for the URI.
        for (int i = 0; i < tries; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals("WebTransaction/Uri" + uri))
                    return tx;
        return null;
    }
}
