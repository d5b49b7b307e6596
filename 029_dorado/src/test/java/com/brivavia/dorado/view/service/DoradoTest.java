/*
 * Serves Dorado's ServiceResolver from a servlet in Jetty on a free loopback port and posts one
 * JSON AJAX request per action. The newest ended transaction of each request must carry a metric
 * naming the resolver class. It must also carry a metric naming the processor for the action,
 * followed by the action and, for data providers, resolvers and services, the target "ds". The
 * "ds" entry registered at startup answers "ok", which post checks as the body.
 */
package com.brivavia.dorado.view.service;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.*;
import com.brivavia.dorado.view.resolver.ServiceResolver;
import com.brivavia.dorado.web.DoradoContext;
import java.io.OutputStream;
import java.net.*;
import java.util.List;
import javax.servlet.http.*;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.servlet.*;
import org.junit.*;

/** Posts AJAX requests to Dorado's service resolver in Jetty on 127.0.0.1. */
public class DoradoTest {
    public static class AjaxServlet extends HttpServlet {
        final DoradoContext context = new DoradoContext();
        final ServiceResolver resolver = new ServiceResolver(context);

        /**
         * dispatcher = true starts the transaction in doPost. A resolver failure becomes a 500,
         * and post then fails when it reads the body.
         */
        @Trace(dispatcher = true)
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
            try {
                resolver.execute(req, resp);
            } catch (Exception e) {
                resp.setStatus(500);
            }
        }
    }

    static Server jetty;

    @BeforeClass
    public static void start() throws Exception {
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler handler = new ServletContextHandler();
        AjaxServlet servlet = new AjaxServlet();
        // Registered before start, so the context already holds "ds" when the first request
        // arrives.
        servlet.context.register("ds", parameter -> "ok");
        handler.addServlet(new ServletHolder(servlet), "/ajax");
        jetty.setHandler(handler);
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    @Test
    public void resolverIsNamedByItsClass() throws Exception {
        assertTrue(post("load-data", "dataProvider").contains("Dorado/" + ServiceResolver.class.getName() + "/execute"));
    }

    @Test
    public void processorsAreNamedByActionAndTarget() throws Exception {
        String p = "Dorado/" + getClass().getPackage().getName();
        assertTrue(post("load-data", "dataProvider").contains(p + ".LoadDataServiceProcessor/load-data/ds"));
        assertTrue(post("load-datatype", "dataType").contains(p + ".LoadDataTypeServiceProcessor/load-datatype"));
        assertTrue(post("resolve-data", "dataResolver").contains(p + ".ResolveDataServiceProcessor/resolve-data/ds"));
        assertTrue(post("remote-service", "service").contains(p + ".RemoteServiceProcessor/remote-service/ds"));
    }

    /** @return the metrics of the request's transaction. */
    List<String> post(String action, String key) throws Exception {
        // Reads the connector's actual port, since the server was bound to port 0.
        int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ajax").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The action plus one key naming the target, e.g.
            // {"action":"load-data","dataProvider":"ds"}.
            out.write(("{\"action\":\"" + action + "\",\"" + key + "\":\"ds\"}").getBytes());
        }
        assertEquals("\"ok\"", new java.util.Scanner(c.getInputStream()).nextLine());
        List<TransactionRecord> ended = Recorder.ended();
        return ended.get(ended.size() - 1).metrics;
    }
}
