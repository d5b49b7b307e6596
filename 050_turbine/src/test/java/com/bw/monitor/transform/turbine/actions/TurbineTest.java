/*
 * Runs Turbine on an embedded Tomcat from the webapp resource directory, with this test class
 * acting as the action module, and checks how screens and action events name the transaction.
 * get() reads the first response line and expects "page screen". It then polls the recorder for a
 * transaction with the given name that also holds every listed metric.
 */
package com.bw.monitor.transform.turbine.actions;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import java.net.*;
import java.util.Arrays;
import java.util.Scanner;
import org.apache.catalina.startup.Tomcat;
import org.apache.turbine.modules.actions.VelocityAction;
import org.apache.turbine.util.RunData;
import org.apache.velocity.context.Context;
import org.junit.*;

/** The test class is the application's action too (module.packages names this package's parent). */
public class TurbineTest extends VelocityAction {
    static Tomcat tomcat = new Tomcat();

    @BeforeClass
    public static void start() throws Exception {
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // The resource URL's path is used as the docBase, so webapp must be a plain directory on
        // the test classpath.
        org.apache.catalina.Context ctx = tomcat.addContext("", TurbineTest.class.getResource("/webapp").getPath());
        // Load-on-startup 1 initialises Turbine when the context starts rather than on the first
        // request.
        Tomcat.addServlet(ctx, "app", "org.apache.turbine.Turbine").setLoadOnStartup(1);
        ctx.addServletMapping("/app/*", "app");
        tomcat.start();
    }

    @Test
    public void screenNamesTheTransaction() throws Exception {
        get("/app/template/Index.vm", "Turbine/screen/VelocityScreen");
    }

    @Test
    public void actionEventNamesTheTransaction() throws Exception {
        get("/app/template/Index.vm/action/TurbineTest?eventSubmit_doGreet=1", "Turbine/action/doGreet");
    }

    @Test
    public void actionWithoutAnEventReportsNoError() throws Exception {
        // With no event parameter, the transaction keeps the screen name but must still show that
        // executeEvents ran.
        TransactionRecord tx = get("/app/template/Index.vm/action/TurbineTest", "Turbine/screen/VelocityScreen",
                "Java/org.apache.turbine.util.velocity.VelocityActionEvent/executeEvents");
        assertEquals(tx.toString(), 0, tx.errors.size());
    }

    /**
     * This is the handler matched by the event parameter name; it does nothing so that only naming
     * is observed.
     */
    public void doGreet(RunData data, Context context) {
    }

    /**
     * Empty, so a request that names no event does no work here; the third test checks that such a
     * request records no error.
     */
    public void doPerform(RunData data, Context context) {
    }

    static TransactionRecord get(String path, String name, String... metrics) throws Exception {
        URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
        assertEquals("page screen", new Scanner(url.openStream()).nextLine());
        // Polls up to 50 times at 100 ms, about 5 seconds, matching both the name and the metrics.
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals(name) && tx.metrics.containsAll(Arrays.asList(metrics)))
                    return tx;
        throw new AssertionError(Recorder.ended().toString());
    }
}
