package com.bw.monitor.transform.jboss;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.jboss.ejb3.proxy.impl.invocation.StatefulRemoteInvocation;
import org.jboss.remoting.*;
import org.jboss.remoting.marshal.UnMarshaller;
import org.jboss.remoting.marshal.serializable.SerializableUnMarshaller;
import org.jboss.remoting.transport.Connector;
import org.junit.Test;

/** A stateful EJB call from a JBoss Remoting client to a socket Connector on 127.0.0.1. */
public class RemotingTest {

    /** The server's request transaction starts as it reads a request and ends in the handler. */
    public static class Reader extends SerializableUnMarshaller {
        public Object read(InputStream in, Map meta, int version) throws IOException, ClassNotFoundException {
            AgentBridge.getAgent().getEnterTransaction().requestInitialized(null, null);
            return super.read(in, meta, version);
        }

        public UnMarshaller cloneUnMarshaller() {
            return new Reader();
        }
    }

    @Test
    public void statefulCallNamesTheLinkedServerTransaction() throws Throwable {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String uri = "socket://127.0.0.1:" + port + "/?force_remote=true";
        Connector connector = new Connector(uri + "&datatype=bw&unmarshaller=" + Reader.class.getName()
                + "&marshaller=org.jboss.remoting.marshal.serializable.SerializableMarshaller");
        connector.create();
        connector.addInvocationHandler("ejb", (ServerInvocationHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServerInvocationHandler.class}, (p, m, a) -> {
                    if (m.getName().equals("invoke"))
                        AgentBridge.getAgent().getTransaction().requestDestroyed();
                    return "ok";
                }));
        connector.start();
        Recorder.ended().clear();
        Client client = new Client(new InvokerLocator(uri), "ejb");
        client.connect();
        TransactionRecord tx = call(client);
        TransactionRecord server = null;
        for (int i = 0; i < 500 && server == null; i++, Thread.sleep(10))
            for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
                if (r.name.startsWith("EJB/"))
                    server = r;
        assertEquals("EJB/" + Runnable.class.getName() + "/run", server.name);
        assertEquals(Collections.singletonList(tx.guid), server.inbound);
        client.disconnect();
        connector.stop();
    }

    TransactionRecord call(Client client) throws Throwable {
        assertEquals("ok", invoke(client));
        return Recorder.ended().get(Recorder.ended().size() - 1);
    }

    @Trace(dispatcher = true)
    Object invoke(Client client) throws Throwable {
        return client.invoke(new StatefulRemoteInvocation(Runnable.class.getMethod("run")));
    }
}
