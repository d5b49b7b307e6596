/*
 * One servlet writes a fixed HTML page through the writer or stream method chosen by the request
 * path, either whole or in two pieces. The test checks that every response arrives as the page
 * with a script tag inserted after <head>. The servlet declares the content length of the
 * unmodified page, so a response only passes when its declared length covers the inserted script
 * as well.
 */
package org.apache.catalina.connector;

import static org.junit.Assert.*;

import java.net.*;
import java.util.Scanner;
import javax.servlet.http.*;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.IntrospectionUtils;
import org.junit.Test;

public class OutputBufferTest {
    static final String PAGE = "<html><head></head><body>page</body></html>";

    @Test
    public void scriptGoesIntoEachWritePathAndTheDeclaredLengthFollows() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(port);
        IntrospectionUtils.setProperty(tomcat.getConnector(), "address", "127.0.0.1");
        Context ctx = tomcat.addContext("", null);
        Tomcat.addServlet(ctx, "s", new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                resp.setContentType("text/html");
                resp.setContentLength(PAGE.length()); // cuts the page short unless corrected
                String uri = req.getRequestURI();
                // "/...2" writes the page in two pieces, the script going into the second
                for (String piece : uri.endsWith("2") ? new String[] {PAGE.substring(0, 6), PAGE.substring(6)} : new String[] {PAGE}) {
                    if (uri.startsWith("/chars"))
                        resp.getWriter().write(piece.toCharArray());
                    else if (uri.startsWith("/string"))
                        resp.getWriter().print(piece);
                    else if (uri.equals("/slices")) {
                        resp.getWriter().write(PAGE, 0, 6);
                        resp.getWriter().write(PAGE, 6, PAGE.length() - 6);
                    }
                    else
                        resp.getOutputStream().write(piece.getBytes());
                }
            }
        });
        ctx.addServletMapping("/*", "s");
        tomcat.start();
        // Paths ending in "2" take the two-piece branch; "/bytes" and "/bytes2" match no writer
        // prefix and fall through to the output stream.
        for (String path : new String[] {"/chars", "/string", "/slices", "/bytes", "/chars2", "/string2", "/bytes2"}) {
            // The "\\A" delimiter makes next() return the whole body as one token.
            String body = new Scanner(new URL("http://127.0.0.1:" + port + path).openStream()).useDelimiter("\\A").next();
            assertEquals(path, PAGE.replace("<head>", "<head><script type=\"text/javascript\">window.BLUEWARE_AGENT=true;</script>"), body);
        }
    }
}
