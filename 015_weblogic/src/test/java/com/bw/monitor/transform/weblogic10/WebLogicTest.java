package com.bw.monitor.transform.weblogic10;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.core.*;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import javax.servlet.ServletException;
import javax.servlet.http.*;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;
import org.junit.*;
import weblogic.servlet.internal.WebAppServer;

/** HTTP requests and a JAX-WS call to the WebLogic stand-in, with this part woven. */
public class WebLogicTest {
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Binds port 0 to get a free port, then closes the socket so the server can take that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Set only while the server starts; the server-identity test still expects AdminServer, so
        // the name must be read during start.
        System.setProperty("weblogic.Name", "AdminServer");
        new WebAppServer(port, new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                String uri = req.getRequestURI();
                if (uri.equals("/fail"))
                    throw new ServletException("boom");
                if (uri.equals("/routed")) {
                    // Reports an error without throwing: the exception goes into the servlet error
                    // attribute and the status is set to 500.
                    req.setAttribute("javax.servlet.error.exception", new IllegalStateException("routed"));
                    resp.setStatus(500);
                } else if (uri.equals("/ws")) {
                    resp.setContentType("text/xml");
                    // An empty SOAP envelope gives the JAX-WS dispatch a valid reply.
                    resp.getOutputStream().print("<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body/></S:Envelope>");
                } else
                    resp.getWriter().print("<html><head></head><body>page</body></html>");
            }
        }).start();
        System.clearProperty("weblogic.Name");
    }

    @Test
    public void pageGetsTheScriptAndTheAppDataHeader() throws Exception {
        HttpURLConnection c = open("/page");
        c.setRequestProperty("X-BlueWare-ID", "caller");
        // The \A delimiter makes next() return the whole body.
        String body = new Scanner(c.getInputStream()).useDelimiter("\\A").next();
        assertTrue(body, body.contains("<head><script"));
        TransactionRecord tx = ended("/page");
        assertTrue(tx.web);
        // The header has the form guid;name, for example "abc;WebTransaction/Uri/page".
        assertEquals(tx.guid + ";WebTransaction/Uri/page", c.getHeaderField("x-blueware-app-data"));
    }

    @Test
    public void thrownAndRoutedErrorsAreReported() throws Exception {
        assertEquals(500, open("/fail").getResponseCode());
        assertEquals(500, open("/routed").getResponseCode());
        // errors.toString() renders the recorded list, such as "[javax.servlet.ServletException:
        // boom]".
        assertEquals("[javax.servlet.ServletException: boom]", ended("/fail").errors.toString());
        assertEquals("[java.lang.IllegalStateException: routed]", ended("/routed").errors.toString());
    }

    @Test
    public void listenThreadRecordsTheServer() throws Exception {
        // Expects something like "8123 WebLogic/10.3.4 AdminServer" for port 8123.
        assertEquals(port + " WebLogic/10.3.4 AdminServer", field("appServerPort") + " " + field("serverInfo") + " " + field("instanceName"));
    }

    @Test
    public void jaxWsCallCarriesTheCallersMetadata() throws Exception {
        callWebService();
        List<TransactionRecord> ended = Recorder.ended();
        // invoke waits for the reply, so callWebService's transaction is taken to be the last one
        // ended; its guid must be the only inbound entry of the /ws transaction.
        assertEquals(Arrays.asList(ended.get(ended.size() - 1).guid), ended("/ws").inbound);
    }

    @Trace(dispatcher = true)
    void callWebService() {
        QName name = new QName("urn:t", "P");
        Service service = Service.create(new QName("urn:t", "S"));
        service.addPort(name, SOAPBinding.SOAP11HTTP_BINDING, "http://127.0.0.1:" + port + "/ws");
        // PAYLOAD mode sends just the <a/> body, wrapped in an envelope by the SOAP 1.1 binding.
        service.createDispatch(name, Source.class, Service.Mode.PAYLOAD).invoke(new StreamSource(new StringReader("<a/>")));
    }

    static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    static Object field(String name) throws Exception {
        // The fields are private, so they are read by reflection on the runtime class.
        Field f = AgentBridge.privateApi.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(AgentBridge.privateApi);
    }

    static TransactionRecord ended(String uri) throws InterruptedException {
        // Polls up to 50 times with 100 ms between passes, about five seconds, because the server
        // may end its transaction after the client has its response.
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals("WebTransaction/Uri" + uri))
                    return tx;
        throw new AssertionError("no transaction for " + uri);
    }
}
