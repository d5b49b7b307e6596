/*
 * Registers a TomcatServletRequestListener as an application event listener before each web
 * application context runs its own startup. If registration fails, the error is logged at FINE and
 * startup continues without the listener.
 */
package org.apache.catalina.core;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.bw.monitor.transform.tomcat7.TomcatServletRequestListener;

import java.util.logging.Level;

import javax.servlet.ServletRequestListener;

@Weave
public abstract class StandardContext {

    protected synchronized void startInternal() {
        try {
            ServletRequestListener requestListener = new TomcatServletRequestListener();
            addApplicationEventListener(requestListener);

        } catch (final Throwable t) {
            // The {0} placeholder takes the runtime class of the context being started.
            OneApm.getAgent().getLogger().log(Level.FINE, t, "tomcat-7 error registering ServletRequestListener for {0}", getClass());
        }
        Weaver.callOriginal();
    }

    public abstract void addApplicationEventListener(Object listener);

}
