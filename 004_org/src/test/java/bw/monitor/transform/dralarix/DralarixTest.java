/*
 * Starts Jetty on a free loopback port with the DRALARIX server behind /rpc and registers a
 * Greeter on it. Client calls are made inside traced dispatcher transactions, and both ends are
 * checked. The server's web transaction names the method and lists the caller's guid as inbound.
 * The caller reads the server's app-data answer.
 */
package bw.monitor.transform.dralarix;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.*;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.*;
import org.dralarix.*;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.servlet.*;
import org.junit.*;

/** A DRALARIX client calls a DRALARIX server in Jetty on 127.0.0.1. */
public class DralarixTest {
    public interface Greeter {
        String hello(String name);
    }

    interface Work {
        Object call(DRALARIX_Client client) throws Exception;
    }

    public static class RpcServlet extends HttpServlet {
        /**
         * Created with the servlet so start can register the Greeter on it before Jetty serves.
         */
        final DRALARIX_Server server = new DRALARIX_Server();

        @Trace(dispatcher = true)
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
            // Set before the server writes its answer, so the header goes out with the response.
            resp.setHeader("X-BlueWare-App-Data", "srv;Rpc"); // as the server's agent answers
            server.start(req, resp);
        }
    }

    static Server jetty;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        RpcServlet servlet = new RpcServlet();
        // Reflective add with a single argument, the lambda typed as a Greeter.
        call(servlet.server, "add", (Greeter) name -> "hi " + name);
        context.addServlet(new ServletHolder(servlet), "/rpc");
        jetty.setHandler(context);
        jetty.start();
        url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/rpc";
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    @Test
    public void callCarriesMetadataToServerAndReadsAppData() throws Exception {
        // The varargs here are two values, the method name and an Object[] of its arguments, so
        // call picks a two-parameter invoke.
        List<TransactionRecord> ended = call(c -> call(c, "invoke", "hello", new Object[] {"bob"}), "hi bob");
        // The server's transaction ends before the caller's, whose call waits for the reply, so it
        // is first in the cleared list.
        TransactionRecord server = ended.get(0), caller = ended.get(1);
        assertTrue(server.toString(), server.web && server.metrics.contains("DRALARIX/hello"));
        assertEquals(Arrays.asList(caller.guid), server.inbound);
        assertTrue(caller.toString(), caller.inbound.contains("response:srv;Rpc"));
    }

    @Test
    public void proxyCallsAreNamed() throws Exception {
        // The proxy returned by useService is cast to Greeter, and its call is named by interface
        // and method.
        TransactionRecord caller = call(c -> ((Greeter) call(c, "useService", Greeter.class)).hello("ann"), "hi ann").get(1);
        assertTrue(caller.toString(), caller.metrics.contains("DRALARIX/" + Greeter.class.getName() + "/hello"));
    }

    @Test
    public void appDataOfASecureServiceIsRead() throws Exception {
        DRALARIX_Client client = new DRALARIX_Client();
        client.useService("https://127.0.0.1/rpc", null, null);
        // the client's own step for an answer's header, here without a TLS server
        Method parseHeader = DRALARIX_Client.class.getDeclaredMethod("__parseHeader", HashMap.class);
        parseHeader.setAccessible(true);
        HashMap<String, Object> header = new HashMap<>();
        header.put(DralarixUtil.X_BLUEWARE_APP_DATA, Arrays.asList("srv;Rpc"));
        // Cleared after the client is set up, so get(0) below is the transaction of the traced
        // run.
        Recorder.ended().clear();
        run(c -> parseHeader.invoke(c, header), client);
        assertTrue(Recorder.ended().toString(), Recorder.ended().get(0).inbound.contains("response:srv;Rpc"));
    }

    List<TransactionRecord> call(Work work, String expected) throws Exception {
        DRALARIX_Client client = new DRALARIX_Client();
        client.useService(url, null, null);
        // Cleared after setup so the returned list holds only the transactions of this call.
        Recorder.ended().clear();
        assertEquals(expected, run(work, client));
        return Recorder.ended();
    }

    @Trace(dispatcher = true)
    Object run(Work work, DRALARIX_Client client) throws Exception {
        return work.call(client);
    }

    // stand-in members the weave classes (first on the compile class path) lack
    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches by name and parameter count only. If overloads share both, the first returned by
        // getMethods is invoked, and none found throws NoSuchMethodException.
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                return m.invoke(target, args);
        throw new NoSuchMethodException(name);
    }
}
