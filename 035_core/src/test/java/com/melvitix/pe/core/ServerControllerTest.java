/*
 * Starts a CoreServer on a free loopback port and launches Client in a child JVM with the java
 * agent pointed at 036_core's classes. The client sets _TransactionId to T100 and runs the
 * controller through a RemoteService at the server's URL; the server's controller answers by
 * setting "reply" to "ok". The test reads the child's stderr to the end, requires exit code 0 and
 * stops the server. It expects the newest ended transaction to be a web transaction named after
 * the controller class and T100, with one inbound id that the child printed as outbound.
 */
package com.melvitix.pe.core;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.*;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import org.junit.Test;

/** A client in its own JVM, with part 036 woven, hands its context to a controller served here. */
public class ServerControllerTest {
    @Test(timeout = 60000)
    public void callerMetadataAndTransactionIdNameTheTransaction() throws Exception {
        // Port 0 lets the system choose a free port; getPort supplies the chosen one for the
        // client's URL.
        CoreServer server = new CoreServer(new InetSocketAddress("127.0.0.1", 0), controller(c -> c.setData("reply", "ok")));
        String agent = "";
        // Copies this JVM's -javaagent argument and replaces everything from its first "=" with
        // the absolute path of ../036_core/target/classes, e.g. "-javaagent:a.jar=x" becomes
        // "-javaagent:a.jar=/…/036_core/target/classes"; an argument without "=" is copied
        // unchanged.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (arg.startsWith("-javaagent:"))
                agent = arg.replaceFirst("=.*", "=" + new File("../036_core/target/classes").getAbsolutePath());
        Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", agent, "-cp",
                System.getProperty("java.class.path"), Client.class.getName(), "http://127.0.0.1:" + server.getPort()).start();
        // The "\\A" delimiter makes next return the whole stream, so this waits until the child
        // closes stderr.
        String out = new Scanner(client.getErrorStream()).useDelimiter("\\A").next();
        // The child's stderr is the failure message, so a failing client shows its output.
        assertEquals(out, 0, client.waitFor());
        server.stop();
        List<TransactionRecord> ended = Recorder.ended();
        TransactionRecord tx = ended.get(ended.size() - 1);
        assertEquals("CSII/" + ServiceBasedCoreController.class.getName() + "/T100", tx.name);
        assertTrue(tx.web && tx.inbound.size() == 1);
        // The child's stderr must contain " outbound=" followed by the same list the server
        // transaction holds as inbound.
        assertTrue(out, out.contains(" outbound=" + tx.inbound));
    }

    public static class Client {
        /**
         * Entry point of the child JVM; args[0] is the server URL.
         */
        public static void main(String[] args) throws Exception {
            run(args[0]);
        }

        @Trace(dispatcher = true)
        static void run(String url) throws Exception {
            Context context = new Context();
            context.setData("_TransactionId", "T100");
            controller(new RemoteService(url)).execute(context);
            // An uncaught error makes the child exit non-zero with the trace on stderr, which the
            // parent's exit-code check then shows.
            if (!"ok".equals(context.getData("reply")))
                throw new AssertionError(context.getDataMap());
        }
    }

    // the constructor is the stand-in's; the weave class (first on the compile class path) lacks it
    static ServiceBasedCoreController controller(Service service) throws Exception {
        // Both sides use this: the server wraps a lambda that answers, and the client wraps a
        // RemoteService.
        return ServiceBasedCoreController.class.getConstructor(Service.class).newInstance(service);
    }
}
