/*
 * The test class is itself both the async and the blocking RPC channel for a service built at
 * runtime: message M and service S with method call, taking M and returning M. A background thread
 * accepts loopback connections and handles each one with serve, which is traced as its own
 * dispatcher transaction. The client side runs call or callConcrete in a dispatcher transaction.
 * The channel methods write the request over a new socket and parse the reply. JUnit makes a new
 * instance per test, so each test has its own server, which it closes at the end to stop the
 * accept thread.
 */
package com.bw.monitor.transform.protobuf;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.google.protobuf.*;
import com.google.protobuf.DescriptorProtos.*;
import com.google.protobuf.Descriptors.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Predicate;

import org.junit.Test;

/** A runtime-built service called through hand-written channels over a loopback socket. */
public class ProtobufRpcTest implements RpcChannel, BlockingRpcChannel {
    /**
     * Requests are DynamicMessage instances, so the recorded names are built from that class.
     */
    static final String NAME = "Protobuf/" + DynamicMessage.class.getName();
    Descriptor type;
    MethodDescriptor method;
    ServerSocket server;

    public ProtobufRpcTest() throws Exception {
        // The file has no dependencies, so an empty dependency array is passed.
        FileDescriptor file = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder()
                .addMessageType(DescriptorProto.newBuilder().setName("M"))
                .addService(ServiceDescriptorProto.newBuilder().setName("S").addMethod(
                        MethodDescriptorProto.newBuilder().setName("call").setInputType("M").setOutputType("M")))
                .build(), new FileDescriptor[0]);
        type = file.getMessageTypes().get(0);
        method = file.getServices().get(0).getMethods().get(0);
        // Backlog of 50, bound only to the loopback address.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true)
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (IOException e) {
                    return;
                }
        }).start();
    }

    @Test
    public void blockingCallIsNamedAndCarriesTheMetadata() throws Exception {
        // Clears the recorder so that await cannot match transactions left over from an earlier
        // test.
        Recorder.ended().clear();
        call(true);
        TransactionRecord tx = await(r -> r.name.equals("Message/" + NAME + "/call"));
        assertTrue(tx.toString(), tx.metrics.contains(NAME + "/call/send"));
        // The server's transaction must list the client's guid as inbound; r != tx rules out
        // matching the client transaction itself.
        await(r -> r.inbound.contains(tx.guid) && r != tx);
        server.close();
    }

    @Test
    public void asyncCallIsNamedAndItsCallbackStartsATransaction() throws Exception {
        Recorder.ended().clear();
        call(false);
        // The send is recorded under a transaction whose name ends in /call. The callback runs on
        // its own thread and starts a transaction named Message plus the type name, carrying the
        // receive metric.
        assertTrue(await(r -> r.metrics.contains(NAME + "/call/send")).name.endsWith("/call"));
        assertEquals("Message/" + NAME, await(r -> r.metrics.contains(NAME + "/receive")).name);
        server.close();
    }

    @Test
    public void concreteBuilderCarriesTheMetadata() throws Exception {
        Recorder.ended().clear();
        callConcrete();
        TransactionRecord tx = await(r -> r.name.equals("Message/" + NAME + "/call"));
        assertEquals(tx.toString(), 1, tx.outbound.size());
        await(r -> r.inbound.contains(tx.guid) && r != tx);
        server.close();
    }

    @Trace(dispatcher = true)
    void callConcrete() {
        // Builds the request through the concrete DynamicMessage builder type, where call uses the
        // Message.Builder interface.
        callBlockingMethod(method, null, DynamicMessage.newBuilder(type).build(), null);
    }

    @Trace(dispatcher = true)
    void call(boolean blocking) throws ServiceException {
        Message.Builder request = DynamicMessage.newBuilder(type);
        if (blocking)
            callBlockingMethod(method, null, request.build(), null);
        else
            callMethod(method, null, request.build(), null, new RpcCallback<Message>() {
                public void run(Message response) {
                }
            });
    }

    public Message callBlockingMethod(MethodDescriptor m, RpcController c, Message request, Message prototype) {
        // Controller and prototype are ignored; the reply is always parsed as M.
        return exchange(request);
    }

    public void callMethod(MethodDescriptor m, RpcController c, Message request, Message prototype, RpcCallback<Message> done) {
        // Runs the exchange on a new thread and passes the reply to the callback there.
        new Thread(() -> done.run(exchange(request))).start();
    }

    Message exchange(Message request) {
        try (Socket s = new Socket("127.0.0.1", server.getLocalPort())) {
            request.writeTo(s.getOutputStream());
            // Half-closing the output gives the server end of stream, which its parseFrom needs
            // before it returns.
            s.shutdownOutput();
            return DynamicMessage.parseFrom(type, s.getInputStream());
        } catch (IOException e) {
            // Wrapped because neither channel method here declares IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Trace(dispatcher = true)
    void serve(Socket s) throws IOException {
        DynamicMessage.parseFrom(type, s.getInputStream());
        // Writes an empty M. The accept loop then closes the socket, which ends the stream the
        // client is parsing.
        DynamicMessage.newBuilder(type).build().writeTo(s.getOutputStream());
    }

    static TransactionRecord await(Predicate<TransactionRecord> p) throws InterruptedException {
        // Polls up to 500 times with 10 ms between passes, about five seconds. On failure the
        // message lists everything recorded.
        for (int i = 0; i < 500; i++, Thread.sleep(10))
            for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
                if (p.test(r))
                    return r;
        throw new AssertionError(Recorder.ended());
    }
}
