/*
 * Picks up the client's tagging on the server side. After the socket thread deserializes a
 * request, versionedRead reads the metadata and key strings from the payload. It uses them to link
 * the current transaction to the caller, name it and possibly ignore it. completeInvocation is
 * traced as a dispatcher so a transaction exists for the server-side work, while its body stays
 * unchanged.
 */
package org.jboss.remoting.transport.socket;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvoker;

/**
 * JBoss EJB3 server.
 */
@Weave
public abstract class ServerThread {

    /**
     * Payload keys; they must match the literal strings the client-side invoker writes, or
     * versionedRead finds nothing.
     */
    private static final class TransactionHeader {
        private static final String REQUEST_METADATA = "__BW_REQUEST_METADATA__";

        private static final String REQUEST_KEY = "__BW_REQUEST_KEY__";
    }

    /**
     * Handles one invocation: reads it (versionedRead), invokes the handler and writes the answer,
     * as the server-side transaction.
     */
    @Trace(dispatcher = true)
    protected void completeInvocation(SocketWrapper socketWrapper, InputStream inputStream, OutputStream outputStream,
                                      boolean versionRead, int version) throws Exception {
        Weaver.callOriginal();
    }

    @Trace
    protected Object versionedRead(final InputStream input, final ServerInvoker invoker,
                                   final ClassLoader classLoader, final int version) throws IOException, ClassNotFoundException {
        // The original read runs first so the payload exists to inspect; its result is returned
        // unchanged even if the handling below fails.
        Object obj = Weaver.callOriginal();
        try {
            if (obj instanceof InvocationRequest) {
                InvocationRequest req = (InvocationRequest) obj;

                // Both keys must be present; a request with no payload, or with only one key,
                // leaves the transaction untouched.
                if (req.getRequestPayload() != null && req.getRequestPayload().containsKey(TransactionHeader.REQUEST_METADATA)
                        && req.getRequestPayload().containsKey(TransactionHeader.REQUEST_KEY)) {
                    String metadata = (String) req.getRequestPayload().get(TransactionHeader.REQUEST_METADATA);
                    String key = (String) req.getRequestPayload().get(TransactionHeader.REQUEST_KEY);
                    // Text after the first slash: "com.example.CartBean/checkout" gives
                    // "checkout"; a key with no slash gives indexOf -1, so substring(0) returns
                    // the whole key.
                    String methodName = key.substring(key.indexOf('/') + 1);

                    OneApm.getAgent().getLogger().log(
                            Level.FINEST,
                            "JBoss EJB: " + TransactionHeader.REQUEST_METADATA + ": " + metadata);
                    AgentBridge.getAgent().getTransaction().getCrossProcessState().processRequestMetadata(metadata);
                    // Named with CUSTOM_HIGH priority under the EJB category, using the full key
                    // rather than the bare method name.
                    AgentBridge.getAgent().getTransaction().setTransactionName(
                            TransactionNamePriority.CUSTOM_HIGH,
                            true,
                            "EJB",
                            key);
                    AgentBridge.getAgent().getTransaction().convertToWebTransaction();
                    // The ignore decision gets both the full key and the bare method name; the
                    // transaction is marked ignored after it has already been named and converted.
                    if (AgentBridge.privateApi.ignoreEjb(key, methodName)) {
                        AgentBridge.getAgent().getTransaction().ignore();
                    }

                }
            }

        } catch (Throwable e) {
            // Failures here, such as a payload value that is not a String and so throws
            // ClassCastException, are logged at FINE and swallowed.
            AgentBridge.getAgent().getLogger().log(Level.FINE,
                    e,
                    "ServerThread versionedRead(InputStream, ServerInvoker, ClassLoader, int) exception",
                    new Object[0]);
        }
        return obj;
    }
}
