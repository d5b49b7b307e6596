/*
 * Starts an embedded Tomcat that serves three JSPs written to disk, then checks that the agent
 * records one transaction per page, named after the servlet class generated for it. The setup
 * writes index.jsp, a fail.jsp whose scriptlet throws, and err.jsp as that page's error page. Each
 * test fetches a page over loopback and then polls the recorder for the ended transaction.
 */
package com.bw.monitor.transform.jsp24;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import java.net.*;
import java.nio.file.*;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.IntrospectionUtils;
import org.junit.*;

public class JspTest {
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes before Tomcat binds
        // it, so the port is only reserved briefly.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path app = Files.createDirectories(Paths.get("target/app"));
        Files.write(app.resolve("index.jsp"), "<html><head></head>hi</html>".getBytes());
        // The if (true) guard keeps the scriptlet compilable, because an unconditional throw would
        // make the generated code that follows it unreachable.
        Files.write(app.resolve("fail.jsp"), "<%@ page errorPage=\"err.jsp\" %><% if (true) throw new IllegalStateException(\"jsp boom\"); %>".getBytes());
        Files.write(app.resolve("err.jsp"), "<%@ page isErrorPage=\"true\" %>sorry".getBytes());
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(port);
        IntrospectionUtils.setProperty(tomcat.getConnector(), "address", "127.0.0.1");
        tomcat.addWebapp("", app.toAbsolutePath().toString());
        tomcat.start();
    }

    @Test
    public void pageIsTracedAndNamesTheTransaction() throws Exception {
        assertEquals(200, get("/index.jsp"));
        // Jasper compiles index.jsp into org.apache.jsp.index_jsp, and the metric carries that
        // full class name.
        assertTrue(ended("index_jsp").metrics.contains("JSP/org.apache.jsp.index_jsp"));
    }

    @Test
    public void exceptionLeftForTheErrorPageIsReported() throws Exception {
        get("/fail.jsp");
        assertTrue(ended("fail_jsp").errors.toString().contains("jsp boom"));
    }

    static int get(String path) throws Exception {
        return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection()).getResponseCode();
    }

    static TransactionRecord ended(String page) throws Exception {
        // Transactions can end after the HTTP response arrives, so this polls up to 50 times at
        // 100 ms, about 5 seconds, over a fresh array each pass.
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals("JSP/org.apache.jsp." + page))
                    return tx;
        // fail throws, so the return only satisfies the compiler.
        fail(Recorder.ended().toString());
        return null;
    }
}
