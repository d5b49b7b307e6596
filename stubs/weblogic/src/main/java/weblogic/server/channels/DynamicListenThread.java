/* Stand-in for WebLogic's listen thread of a network channel: listens on a port of 127.0.0.1 (Jetty does the HTTP work) and hands each request to a handler. */
package weblogic.server.channels;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;

public class DynamicListenThread {
    protected int port;
    private final Handler handler;
    private Server server;

    public DynamicListenThread(int port, Handler handler) {
        this.port = port;
        this.handler = handler;
    }

    /**
     * Starts listening (plain HTTP whatever {@code useSSL} and {@code useAdminCL} say).
     *
     * @return whether the port is listened to; a port that cannot be had throws when it must be.
     */
    public boolean start(boolean useSSL, boolean useAdminCL, boolean mustListenToPort) {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(handler);
        try {
            server.start();
            return true;
        } catch (Exception e) {
            if (mustListenToPort) {
                throw new IllegalStateException("cannot listen to port " + port, e);
            }
            return false;
        }
    }

    public void stop() throws Exception {
        server.stop();
    }
}
