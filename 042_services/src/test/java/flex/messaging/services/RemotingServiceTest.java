/*
 * Starts an embedded Tomcat on a free loopback port with BlazeDS's MessageBrokerServlet mapped to
 * every path, calls orders.save over AMF and waits for the matching server transaction to be
 * recorded. The destination is configured by the webapp in src/test/webapp; save answers the call.
 */
package flex.messaging.services;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import flex.messaging.MessageBrokerServlet;
import flex.messaging.io.amf.client.AMFConnection;
import java.io.File;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.*;

public class RemotingServiceTest {
    @Test
    public void remotingCallNamesTheTransaction() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(0);
        // Binds the connector to loopback only.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("", new File("src/test/webapp").getAbsolutePath());
        Tomcat.addServlet(ctx, "flex", new MessageBrokerServlet());
        ctx.addServletMapping("/*", "flex");
        tomcat.start();
        AMFConnection amf = new AMFConnection();
        // After start, getLocalPort gives the port chosen for port 0.
        amf.connect("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/amf");
        assertEquals("saved 42", amf.call("orders.save", "42"));
        // Polls up to 50 times, 100 ms apart (about five seconds), because the server transaction
        // may end after the client has its reply; the first match returns.
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals("Blazeds/RemotingService/orders/save"))
                    return;
        // On timeout the failure message lists every ended transaction.
        fail(Recorder.ended().toString());
    }

    // the remoting destination
    public String save(String id) {
        return "saved " + id;
    }
}
