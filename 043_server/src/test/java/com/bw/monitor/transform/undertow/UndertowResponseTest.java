/*
 * Deploys a servlet on an embedded Undertow server and checks the app-data response header. It
 * requests two URIs with a caller-ID header and expects the response header to be the server
 * transaction's guid and name joined by ";". For /header the servlet flushes before returning; for
 * /late it does not, so both ways of committing the response are covered.
 */
package com.bw.monitor.transform.undertow;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import java.net.*;
import javax.servlet.http.*;
import org.junit.*;

// 008_io's listener starts the web transaction
public class UndertowResponseTest {
    public static class Page extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
            resp.getWriter().print("ok");
            // For /late there is no flush, so the response is committed only after doGet returns.
            if (!req.getRequestURI().equals("/late"))
                resp.flushBuffer(); // commits inside the transaction
        }
    }

    @Test
    public void appDataHeaderAnswersTheRequestId() throws Exception {
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
                .setClassLoader(getClass().getClassLoader()).setContextPath("/").setDeploymentName("t")
                .addServlet(Servlets.servlet("page", Page.class).addMapping("/*")));
        manager.deploy();
        Undertow server = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(manager.start()).build();
        server.start();
        // Port 0 asks for a free port; the bound one is read back from the first listener.
        int port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        for (String uri : new String[] {"/header", "/late"}) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + uri).openConnection();
            c.setRequestProperty("X-BlueWare-ID", "caller");
            // getHeaderField sends the request and waits for the response headers.
            String header = c.getHeaderField("x-blueware-app-data");
            TransactionRecord tx = null;
            // Polls up to 50 times, 100 ms apart, for the transaction named after the URI, e.g.
            // WebTransaction/Uri/late; if none appears, tx stays null and the next line fails.
            for (int i = 0; i < 50 && tx == null; i++, Thread.sleep(100))
                for (TransactionRecord t : Recorder.ended().toArray(new TransactionRecord[0]))
                    if (t.name.equals("WebTransaction/Uri" + uri))
                        tx = t;
            // Expected value, e.g. "<guid>;WebTransaction/Uri/header".
            assertEquals(tx.guid + ";WebTransaction/Uri" + uri, header);
        }
    }
}
