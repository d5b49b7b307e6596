/*
 * Starts a JBoss Remoting socket Connector whose handler answers every invocation with "ok",
 * connects a Client to it, and checks how the agent names and links the server-side transactions.
 * Stateful calls go through the traced invoke method, so each one makes a caller transaction. The
 * tests then find the server record either by the caller's guid in its inbound list or by its
 * name. The Connector and Client are shared by both tests and closed after the class.
 */
package com.bw.monitor.transform.jboss;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.jboss.ejb3.proxy.impl.invocation.StatefulRemoteInvocation;
import org.jboss.remoting.*;
import org.jboss.remoting.transport.Connector;
import org.junit.*;

/** Stateful EJB calls from a JBoss Remoting client to a socket Connector on 127.0.0.1. */
public class RemotingTest {
    static Connector connector;
    static Client client;

    @BeforeClass
    public static void start() throws Throwable {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // force_remote=true keeps calls going over the socket even though client and server share
        // this JVM.
        String uri = "socket://127.0.0.1:" + port + "/?force_remote=true";
        connector = new Connector(uri);
        connector.create();
        // The dynamic proxy answers every ServerInvocationHandler method with "ok", which is what
        // invoke returns to the client.
        connector.addInvocationHandler("ejb", (ServerInvocationHandler) Proxy.newProxyInstance(
                RemotingTest.class.getClassLoader(), new Class<?>[] {ServerInvocationHandler.class}, (p, m, a) -> "ok"));
        connector.start();
        client = new Client(new InvokerLocator(uri), "ejb");
        client.connect();
    }

    @AfterClass
    public static void stop() {
        client.disconnect();
        connector.stop();
    }

    @Test
    public void statefulCallNamesTheLinkedServerTransaction() throws Throwable {
        // Runnable.run only supplies the Method carried by the stateful invocation; the server
        // side never calls it.
        TransactionRecord tx = call(Runnable.class.getMethod("run"));
        // The caller's guid in the server record's inbound list is the link being tested.
        TransactionRecord server = await(r -> r.inbound.contains(tx.guid));
        assertEquals("EJB/" + Runnable.class.getName() + "/run", server.name);
        assertTrue(server.web);
        assertEquals(Collections.singletonList(tx.guid), server.inbound);
    }

    @Test
    public void untaggedCallIsAPlainTransactionAndIgnoredMethodsAreDropped() throws Throwable {
        // Marks "call" as an ignored EJB method; the finally block clears it so the other test is
        // unaffected.
        System.setProperty("blueware.ignore_ejb", "call");
        try {
            TransactionRecord ignored = call(Callable.class.getMethod("call"));
            // A plain String invocation carries no EJB method, so the agent has nothing to name it
            // by.
            assertEquals("ok", client.invoke("untagged")); // the same server thread, after the ignored call
            // An untagged call keeps the server thread's method name, is not a web transaction and
            // has no inbound link.
            TransactionRecord plain = await(r -> r.name.endsWith("ServerThread/completeInvocation"));
            assertFalse(plain.web);
            assertTrue(plain.inbound.isEmpty());
            // The ignored stateful call must leave no server record linked to its caller.
            assertFalse(Recorder.ended().stream().anyMatch(r -> r.inbound.contains(ignored.guid)));
        } finally {
            System.clearProperty("blueware.ignore_ejb");
        }
    }

    /** @return the calling transaction; only this thread ends transactions of that name. */
    TransactionRecord call(Method method) throws Throwable {
        assertEquals("ok", invoke(method));
        TransactionRecord last = null;
        // The loop runs to the end of the snapshot, so the latest matching record wins.
        for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
            if (r.name.endsWith("RemotingTest/invoke"))
                last = r;
        return last;
    }

    @Trace(dispatcher = true)
    Object invoke(Method method) throws Throwable {
        return client.invoke(new StatefulRemoteInvocation(method));
    }

    static TransactionRecord await(Predicate<TransactionRecord> p) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds.
        for (int i = 0; i < 500; i++, Thread.sleep(10))
            for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
                if (p.test(r))
                    return r;
        throw new AssertionError(Recorder.ended());
    }
}
