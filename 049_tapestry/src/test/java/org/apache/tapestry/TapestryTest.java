/*
 * Serves a Tapestry application from src/test/webapp at /app on an embedded Tomcat and checks the
 * agent's metrics and transaction naming. Both tests go through request(). It asserts a 200
 * response, then polls the recorder until a transaction named after the Home page and the HTTP
 * method appears.
 */
package org.apache.tapestry;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import java.io.File;
import java.net.*;
import java.util.Arrays;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.*;

public class TapestryTest {
    static Tomcat tomcat = new Tomcat();

    @BeforeClass
    public static void start() throws Exception {
        tomcat.setBaseDir("target/tomcat");
        // Port 0 lets the connector choose a free port, which request reads back with getLocalPort
        // after start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("", new File("src/test/webapp").getAbsolutePath());
        Tomcat.addServlet(ctx, "app", "org.apache.tapestry.ApplicationServlet");
        ctx.addServletMapping("/app", "app");
        tomcat.start();
    }

    @Test
    public void requestIsTraced() throws Exception {
        TransactionRecord tx = request("GET", "");
        // containsAll requires the servlet, engine, render and home-service metrics to be present
        // in the same transaction.
        assertTrue(tx.toString(), tx.metrics.containsAll(Arrays.asList("Java/org.apache.tapestry.ApplicationServlet/doService",
                "Java/org.apache.tapestry.engine.BaseEngine/service", "TapestryView/org.apache.tapestry.engine.RequestCycle/renderPage",
                "TapestryEngineService/org.apache.tapestry.engine.HomeService/service")));
    }

    @Test
    public void serviceNamesTheTransactionAfterPageAndMethod() throws Exception {
        // The page service for Home gives the name "TapestryEngineService/Home(POST)", which
        // request matches; the record must also be marked as a web transaction.
        assertTrue(request("POST", "?service=page/Home").web);
    }

    static TransactionRecord request(String method, String query) throws Exception {
        URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/app" + query);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        assertEquals(200, c.getResponseCode());
        // Polls up to 50 times at 100 ms, about 5 seconds, over a fresh array each pass.
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals("TapestryEngineService/Home(" + method + ")"))
                    return tx;
        throw new AssertionError(Recorder.ended());
    }
}
