/*
 * Boots an embedded Tomcat on a loopback port with one worker thread and one async-capable
 * servlet, then checks the web transactions the agent records for plain, failing and async
 * requests. The servlet chooses by URI: /fail throws, /busy parks the worker for a second, /async
 * starts async and hands the context to the test, and /async-now starts and completes async in the
 * same dispatch. With only one worker, the async tests can show that completing the context, not a
 * later dispatch, ends the transaction.
 */
package com.bw.monitor.transform.tomcat7;

import static org.junit.Assert.*;

import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.core.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import javax.servlet.*;
import javax.servlet.http.*;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.IntrospectionUtils;
import org.junit.*;

public class TomcatTest {
    static int port;
    /**
     * Filled by the servlet and drained by the async test.
     */
    static BlockingQueue<AsyncContext> started = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 and then closing the socket finds a free port for Tomcat to take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(port);
        IntrospectionUtils.setProperty(tomcat.getConnector(), "address", "127.0.0.1");
        IntrospectionUtils.setProperty(tomcat.getConnector(), "maxThreads", "1"); // see the async test
        // Root context with no document base; the servlet serves every path.
        Context ctx = tomcat.addContext("", null);
        // Async support is switched on so that startAsync is allowed.
        Tomcat.addServlet(ctx, "s", new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
                String uri = req.getRequestURI();
                if (uri.equals("/fail"))
                    throw new ServletException("boom");
                // Parks for about one second, long enough to cover the 300 ms wait in the async
                // test.
                if (uri.equals("/busy"))
                    LockSupport.parkNanos(1000000000L);
                if (uri.equals("/async"))
                    started.add(req.startAsync());
                if (uri.equals("/async-now"))
                    req.startAsync().complete();
            }
        }).setAsyncSupported(true);
        ctx.addServletMapping("/*", "s");
        tomcat.start();
    }

    @Test
    public void requestIsAWebTransactionAndThePortIsRecorded() throws Exception {
        assertEquals(200, get("/page"));
        assertTrue(ended("/page", 50).web);
        // Reads the private appServerPort field of the agent's private API reflectively; it must
        // equal the connector port.
        Field f = AgentBridge.privateApi.getClass().getDeclaredField("appServerPort");
        f.setAccessible(true);
        assertEquals(port, f.getInt(AgentBridge.privateApi));
    }

    @Test
    public void servletExceptionIsReported() throws Exception {
        assertEquals(500, get("/fail"));
        assertTrue(ended("/fail", 50).errors.toString().contains("boom"));
    }

    @Test
    public void completeEndsTheAsyncRequest() throws Exception {
        ExecutorService client = Executors.newCachedThreadPool();
        Future<Integer> reply = client.submit(() -> get("/async"));
        AsyncContext ac = started.take();
        // Occupies the only worker thread.
        client.submit(() -> get("/busy"));
        Thread.sleep(300); // Tomcat's one worker waits in /busy, so only complete() itself can end it
        assertNull(ended("/async", 1));
        ac.complete();
        // One try right after complete() is enough, since the worker is still busy and cannot be
        // what ends it.
        assertNotNull(ended("/async", 1));
        assertEquals(200, (int) reply.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void asyncListenerEndsARequestCompletedInItsDispatch() throws Exception {
        assertEquals(200, get("/async-now"));
        assertNotNull(ended("/async-now", 50));
    }

    /**
     * The GET is sent when getResponseCode is called.
     */
    static int get(String path) throws Exception {
        return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection()).getResponseCode();
    }

    /**
     * Polls the recorder up to tries times, 100 ms apart, and returns null if nothing matches.
     */
    static TransactionRecord ended(String uri, int tries) throws Exception {
        for (int i = 0; i < tries; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals("WebTransaction/Uri" + uri))
                    return tx;
        return null;
    }
}
