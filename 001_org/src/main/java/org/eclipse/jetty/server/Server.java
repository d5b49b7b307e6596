package org.eclipse.jetty.server;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.bw.monitor.transform.jetty76.ServerHelper;

import java.io.IOException;

import javax.servlet.ServletException;

@Weave
public abstract class Server {

    /**
     * Each dispatch of a request starts or resumes its web transaction and ends or suspends it
     * when Jetty's handling returns.
     */
    public void handle(AbstractHttpConnection connection) throws IOException, ServletException {
        ServerHelper.preHandle(connection.getRequest());
        try {
            // The finally makes postHandle run even when Jetty's handling throws, so no
            // transaction is left open on this thread.
            Weaver.callOriginal();
        } finally {
            ServerHelper.postHandle(connection.getRequest());
        }
    }

    /**
     * Redispatches get the same pairing as handle.
     */
    public void handleAsync(AbstractHttpConnection connection) throws IOException, ServletException {
        ServerHelper.preHandle(connection.getRequest());
        try {
            Weaver.callOriginal();
        } finally {
            ServerHelper.postHandle(connection.getRequest());
        }
    }
}
