/* Stand-in for a WebLogic server with one web application: its listen thread hands each request to the application's context. */
package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

import weblogic.server.channels.DynamicListenThread;

public final class WebAppServer {
    private final WebAppServletContext context;
    private final DynamicListenThread listener;

    /** Serves {@code servlet} for every path on 127.0.0.1:{@code port} once started. */
    public WebAppServer(int port, Servlet servlet) {
        context = new WebAppServletContext(servlet);
        listener = new DynamicListenThread(port, new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                ServletResponseImpl servletResponse = new ServletResponseImpl(response);
                context.execute(new ServletRequestImpl(request, servletResponse), servletResponse);
                base.setHandled(true);
            }
        });
    }

    public void start() {
        listener.start(false, false, true);
    }

    public void stop() throws Exception {
        listener.stop();
    }
}
