package com.bw.monitor.transform.tomcat7;

import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.jetty7.JettyRequest;

import java.lang.reflect.Field;
import java.util.logging.Level;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.RequestFacade;

/**
 * Registered on every context: each request Tomcat hands to the application starts a web
 * transaction, which ends when the request is destroyed. Tomcat fires these events with the
 * request's facade; the events it fires around forwards carry a wrapped request and are left alone.
 * A request that goes async is carried on by the engine valve and the async listener.
 */
public class TomcatServletRequestListener implements ServletRequestListener {

    public void requestInitialized(ServletRequestEvent sre) {
        try {
            ServletRequest servletRequest = sre.getServletRequest();
            // Only events carrying the facade start a transaction. Wrapped requests from forwards
            // are skipped.
            if (servletRequest instanceof RequestFacade) {
                Request request = getTomcatRequest((RequestFacade) servletRequest);
                // JettyRequest accepts any HttpServletRequest, so it also adapts Tomcat's
                // connector request.
                AgentBridge.getAgent().getEnterTransaction().requestInitialized(new JettyRequest(request), new TomcatResponse(request.getResponse()));
            }
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "tomcat-7 ServletRequestListener requestInitialized(ServletRequestEvent) exception");
        }
    }

    public void requestDestroyed(ServletRequestEvent sre) {
        try {
            ServletRequest servletRequest = sre.getServletRequest();
            // A request that left an error is ended by the engine valve, after it reports the error.
            if (servletRequest instanceof RequestFacade && servletRequest.getAttribute("javax.servlet.error.exception") == null) {
                // Ends the agent's current transaction on this thread.
                AgentBridge.getAgent().getTransaction().requestDestroyed();
            }
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "tomcat-7 ServletRequestListener requestDestroyed(ServletRequestEvent) exception");
        }
    }

    /**
     * The connector request behind the facade (its protected field), whose response the agent's
     * Response adapts.
     */
    private static Request getTomcatRequest(RequestFacade facade) throws Exception {
        // Looked up on every call. A missing field throws, which requestInitialized catches and
        // logs.
        Field field = RequestFacade.class.getDeclaredField("request");
        field.setAccessible(true);
        return (Request) field.get(facade);
    }
}
