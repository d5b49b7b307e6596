/*
 * Runs Grails Promises on closures inside traced dispatcher transactions with a web request bound
 * to the thread. It counts how often the web-request promise decorator's invokeClosure is recorded
 * in each transaction. Transactions are found by polling for a name ending with the test method.
 */
package grails.async;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.*;
import java.util.*;
import org.codehaus.groovy.grails.plugins.web.async.WebRequestPromiseDecoratorLookupStrategy;
import org.codehaus.groovy.grails.web.servlet.mvc.GrailsWebRequest;
import org.codehaus.groovy.runtime.MethodClosure;
import org.junit.*;
import org.springframework.mock.web.*;
import org.springframework.web.context.request.RequestContextHolder;

public class PromisesTest {
    static final String INVOKE = "Java/org.codehaus.groovy.grails.plugins.web.async.WebRequestPromsiseDecorator/invokeClosure";

    @BeforeClass
    public static void webRequest() throws Exception {
        // what the Grails async plugin does for a request (the weave class hides getPromiseFactory)
        ((PromiseFactory) Promises.class.getMethod("getPromiseFactory").invoke(null))
                .addPromiseDecoratorLookupStrategy(new WebRequestPromiseDecoratorLookupStrategy());
        // Bound to the JUnit thread that calls task and many, so the lookup strategy finds a web
        // request there.
        RequestContextHolder.setRequestAttributes(new GrailsWebRequest(new MockHttpServletRequest(),
                new MockHttpServletResponse(), new MockServletContext()));
    }

    @Test
    public void taskRunsInTheTransactionThatRegisteredIt() throws Throwable {
        task();
        TransactionRecord tx = ended("task");
        // The single closure is recorded once, in the transaction named after task.
        assertEquals(tx.toString(), 1, Collections.frequency(tx.metrics, INVOKE));
    }

    @Test
    public void tasksAndCreatePromiseRegisterEachClosure() throws Throwable {
        many();
        TransactionRecord tx = ended("many");
        // the closures of tasks(List) pass the decorator twice
        assertEquals(tx.toString(), 6, Collections.frequency(tx.metrics, INVOKE));
    }

    @Trace(dispatcher = true)
    public void task() throws Throwable {
        assertEquals("done", Promises.task(closure()).get());
    }

    @Trace(dispatcher = true)
    public void many() throws Throwable {
        Promises.tasks(Arrays.asList(closure(), closure())).get();
        Promises.tasks(Collections.singletonMap("k", closure())).get();
        Promises.createPromise(closure()).get();
    }

    public String work(Object arg) {
        return "done";
    }

    MethodClosure closure() {
        // A closure that calls work by name on this test object, returning done whatever its
        // argument.
        return new MethodClosure(this, "work");
    }

    TransactionRecord ended(String method) throws Throwable {
        // Up to 50 checks 100 ms apart; the error carries the ended list when none matches.
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.endsWith("PromisesTest/" + method))
                    return tx;
        throw new AssertionError(Recorder.ended());
    }
}
