/*
 * Makes remote calls through stubs from weblogic.rmi.extensions.StubFactory inside traced
 * dispatcher methods, then reads the transactions appended to Recorder.ended() after its size
 * taken before the call. In the first test the server-side transaction is expected to end first
 * and the client's second, the server's carrying the client's guid as inbound. The second test
 * sets blueware.ignore_ejb to Runnable, so only the client's transaction is kept.
 */
package weblogic.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import weblogic.rmi.extensions.StubFactory;

/**
 * Remote calls through stubs of the WebLogic stand-in, client and server side, with this part woven.
 */
public class RemoteEjbCallTest implements Runnable {
    /**
     * Interface name and method joined by '/', used both as the ExternalEjb metric suffix and in
     * the server's EJB transaction name.
     */
    private static final String EJB = "java.lang.CharSequence/charAt";
    /**
     * The live ended list; the tests index into it from the size taken before each call.
     */
    private final List<TransactionRecord> ended = Recorder.ended();

    @Test
    public void callIsNamedOnBothSidesAndCarriesTheCallersMetadata() {
        int before = ended.size();
        // The stub's target is a lambda giving "ab", so charAt(1) is expected to return 'b'.
        assertEquals('b', charAt(StubFactory.getClusterStub(CharSequence.class, () -> "ab")));
        // The server's transaction ends inside the call, before the client's traced method
        // returns, so it sits at index before and the client's at before + 1.
        TransactionRecord server = ended.get(before), client = ended.get(before + 1);
        // the cluster ref and the replica's ref
        assertEquals(client.toString(), 2, Collections.frequency(client.metrics, "ExternalEjb/" + EJB));
        assertEquals("EJB/" + EJB, server.name);
        assertTrue(server.web);
        assertEquals(Collections.singletonList(client.guid), server.inbound);
    }

    @Test
    public void ignoredEjbIsNeitherNamedNorReported() {
        int before = ended.size();
        // Cleared in finally, so the property never reaches the other test.
        System.setProperty("blueware.ignore_ejb", "java.lang.Runnable");
        try {
            call(StubFactory.getStub(Runnable.class, this));
        } finally {
            System.clearProperty("blueware.ignore_ejb");
        }
        // only the client's: the server's transaction, which run() joins, is ignored
        assertEquals(before + 1, ended.size());
        assertTrue(ended.get(before).metrics.contains("Java/weblogic.rmi.internal.BasicRemoteRef/invoke"));
    }

    @Trace(dispatcher = true)
    private char charAt(CharSequence stub) {
        return stub.charAt(1);
    }

    @Trace(dispatcher = true)
    private void call(Runnable stub) {
        stub.run();
    }

    /**
     * This run() is the stub's remote target, and being a dispatcher it would open the server-side
     * transaction that the ignore setting drops.
     */
    @Trace(dispatcher = true)
    @Override
    public void run() {
    }
}
