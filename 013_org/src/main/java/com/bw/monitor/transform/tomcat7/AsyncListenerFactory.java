package com.bw.monitor.transform.tomcat7;

import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

/**
 * The agent's listener on each async context: tells the agent when the async request ends. Tomcat
 * fires onComplete however it ends (completed, timed out or failed), so the other events need nothing.
 */
public class AsyncListenerFactory {

    /**
     * One stateless listener is shared by every async context; each event carries its own context.
     */
    private static final AsyncListener ASYNC_LISTENER = new AsyncListener() {

        public void onComplete(AsyncEvent event) throws IOException {
            try {
                AgentBridge.asyncApi.completeAsync(event.getAsyncContext());
            } catch (Throwable t) {
                AgentBridge.getAgent().getLogger().log(Level.FINE, t, "tomcat-7 AsyncListener onComplete(AsyncEvent) exception");
            }
        }

        // Nothing to do here: onComplete still follows a timeout or an error.
        public void onTimeout(AsyncEvent event) throws IOException {
        }

        public void onError(AsyncEvent event) throws IOException {
        }

        public void onStartAsync(AsyncEvent event) throws IOException {
        }
    };

    public static AsyncListener getAsyncListener() {
        return ASYNC_LISTENER;
    }
}
