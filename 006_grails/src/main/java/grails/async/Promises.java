/*
 * Hooks the static Grails promise factories so each closure passed in is registered as async
 * activity on the agent's current transaction, then hands control to the real factory through
 * Weaver.callOriginal(). Every agent call sits in a catch-all that logs at FINE and falls through,
 * so instrumentation trouble never stops the promise being built.
 */
package grails.async;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import groovy.lang.Closure;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

@Weave
public class Promises {

    /**
     * A null varargs array throws inside the try, is logged, and the original method is still
     * called.
     */
    public static <T> Promise<T> createPromise(Closure<T>... tasks) {
        try {
            // A throw partway through skips registering the remaining closures, but the original
            // method still receives all of them.
            for (Closure<?> task : tasks) {
                AgentBridge.getAgent().getTransaction().registerAsyncActivity(task);
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "Promises createPromise(Closure<T>...) method exception");
        }
        return Weaver.callOriginal();
    }

    public static <T> Promise<T> task(Closure<T> task) {
        try {
            AgentBridge.getAgent().getTransaction().registerAsyncActivity(task);
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "Promises task(Closure<T>) method exception");
        }
        return Weaver.callOriginal();
    }

    public static <T> Promise<List<T>> tasks(List<Closure<T>> tasks) {
        try {
            for (Closure<?> task : tasks) {
                AgentBridge.getAgent().getTransaction().registerAsyncActivity(task);
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "Promises tasks(List<Closure<T>>) method exception");
        }
        return Weaver.callOriginal();
    }

    public static <K, V> Promise<Map<K, V>> tasks(Map<K, V> tasks) {
        try {
            // Only the map values are registered; keys are ignored.
            for (Map.Entry<K, V> entry : tasks.entrySet()) {
                AgentBridge.getAgent().getTransaction().registerAsyncActivity(entry.getValue());
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "Promises tasks(Map) method exception");
        }
        return Weaver.callOriginal();
    }
}
