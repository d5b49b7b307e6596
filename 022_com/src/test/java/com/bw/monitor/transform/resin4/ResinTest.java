/*
 * Starts an embedded Resin on an ephemeral loopback port with one servlet mapped to every path. It
 * then checks what the agent records for requests through it: the transaction name built from the
 * URI, the script injected after <head>, the app-data response header and the reported errors.
 * Transactions end on the server thread, so the tests poll for them by name.
 */
package com.bw.monitor.transform.resin4;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import com.caucho.resin.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Scanner;
import javax.servlet.ServletException;
import javax.servlet.http.*;
import org.junit.*;

public class ResinTest {
    /**
     * Port 0 lets the system pick a free port, and get() reads it back with getLocalPort() after
     * start.
     */
    static HttpEmbed http = new HttpEmbed(0, "127.0.0.1");

    public static class Page extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException, ServletException {
            String uri = req.getRequestURI();
            // One servlet answers every URI: /fail throws, /missing sends a 404, /bytes writes
            // through the output stream and anything else writes through the writer, so both
            // response paths are checked for the script.
            if (uri.equals("/fail"))
                throw new ServletException("boom");
            if (uri.equals("/missing"))
                resp.sendError(404, "no such page");
            else if (uri.equals("/bytes"))
                resp.getOutputStream().write("<html><head></head></html>".getBytes());
            else
                resp.getWriter().print("<html><head></head></html>");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        ResinEmbed resin = new ResinEmbed();
        resin.setRootDirectory(Files.createTempDirectory("resin").toString());
        resin.addPort(http);
        WebAppEmbed app = new WebAppEmbed("/", Files.createTempDirectory("app").toString());
        ServletEmbed servlet = new ServletEmbed();
        servlet.setServletName("page");
        servlet.setServletClass(Page.class.getName());
        app.addServlet(servlet);
        ServletMappingEmbed mapping = new ServletMappingEmbed();
        mapping.setServletName("page");
        mapping.setUrlPattern("/");
        app.addServletMapping(mapping);
        resin.addWebApp(app);
        resin.start();
    }

    @Test
    public void pageIsAWebTransactionWithTheScript() throws Exception {
        assertTrue(body(get("/page", false)).contains("<head><script"));
        assertTrue(body(get("/bytes", false)).contains("<head><script"));
        assertNotNull(ended("/page"));
    }

    @Test
    public void appDataHeaderAnswersTheRequestId() throws Exception {
        // The request carries the caller ID header, and the expected value is the recorded guid
        // followed by the transaction name.
        String header = get("/header", true).getHeaderField("x-blueware-app-data");
        assertEquals(ended("/header").guid + ";WebTransaction/Uri/header", header);
    }

    @Test
    public void servletErrorsAreReported() throws Exception {
        assertEquals(500, get("/fail", false).getResponseCode());
        assertTrue(ended("/fail").errors.toString().contains("boom"));
        assertEquals(404, get("/missing", false).getResponseCode());
        // The sendError message becomes the transaction's only error.
        assertEquals("[no such page]", ended("/missing").errors.toString());
    }

    static HttpURLConnection get(String path, boolean id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + http.getLocalPort() + path).openConnection();
        if (id)
            c.setRequestProperty("X-BlueWare-ID", "caller");
        return c;
    }

    static String body(HttpURLConnection c) throws Exception {
        return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
    }

    static TransactionRecord ended(String uri) throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds, scanning a snapshot array each time,
        // and returns null when no ended transaction has the name.
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals("WebTransaction/Uri" + uri))
                    return tx;
        return null;
    }
}
