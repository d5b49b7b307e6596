/*
 * Builds a Jetty 6 server with one servlet that writes a bare HTML page. The tests check that
 * pages get the agent's script after <head> and that the app-data response header answers a caller
 * id. get() only opens a connection, and body() or getHeaderField sends the request. ended() polls
 * the recorder for the transaction named after the URI.
 */
package com.bw.monitor.transform.jetty6;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import java.net.*;
import java.util.Scanner;
import javax.servlet.http.*;
import org.junit.*;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.handler.HandlerWrapper;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.*;

public class JettyServerTest {
    /**
     * The connector is static so every test reaches the port it bound at start, read with
     * getLocalPort.
     */
    static SelectChannelConnector connector = new SelectChannelConnector();

    @BeforeClass
    public static void start() throws Exception {
        // the Server class compiles here as its weave class
        HandlerWrapper server = (HandlerWrapper) Class.forName("org.mortbay.jetty.Server").newInstance();
        connector.setHost("127.0.0.1");
        // addConnector is called reflectively, because the compile-time Server declares only
        // handle.
        server.getClass().getMethod("addConnector", Connector.class).invoke(server, connector);
        Context context = new Context();
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                String page = "<html><head></head></html>";
                // "/chars" writes a char array and other paths print a String, so the two tests
                // cover both writer paths.
                if (req.getRequestURI().equals("/chars"))
                    resp.getWriter().write(page.toCharArray());
                else
                    resp.getWriter().print(page);
                resp.flushBuffer(); // Jetty 6 commits through commitResponse only on flush
            }
        }), "/*");
        server.setHandler(context);
        server.start();
    }

    @Test
    public void pageGetsTheScript() throws Exception {
        assertTrue(body(get("/page", false)).contains("<head><script"));
        assertTrue(body(get("/chars", false)).contains("<head><script"));
    }

    @Test
    public void appDataHeaderAnswersTheRequestId() throws Exception {
        // Sending the caller id is what makes the agent add the app-data header to the response.
        String header = get("/header", true).getHeaderField("x-blueware-app-data");
        TransactionRecord tx = ended("/header");
        // The header value is the transaction guid, a semicolon, then the transaction name, here
        // WebTransaction/Uri/header.
        assertEquals(tx.guid + ";WebTransaction/Uri/header", header);
    }

    static HttpURLConnection get(String path, boolean id) throws Exception {
        URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // The id header is only set when the caller asks for it, so "/page" and "/chars" go
        // without it.
        if (id)
            c.setRequestProperty("X-BlueWare-ID", "caller");
        return c;
    }

    static String body(HttpURLConnection c) throws Exception {
        return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
    }

    static TransactionRecord ended(String uri) throws Exception {
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals("WebTransaction/Uri" + uri))
                    return tx;
        // Returns null after about 5 seconds; the calling test then fails when it reads tx.guid.
        return null;
    }
}
