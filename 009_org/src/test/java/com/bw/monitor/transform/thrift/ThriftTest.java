/*
 * Runs one Thrift echo call per test over loopback, synchronous through a framed TSimpleServer and
 * asynchronous through a TNonblockingServer, then polls the recorder for the transactions the
 * agent ended. Each test clears the recorder, starts its server on its own thread, makes the call
 * under a dispatcher trace and waits for both the client-side and the server-side transactions
 * before stopping anything. The assertions pin the transaction names and the order of the
 * sendRequest and receiveResponse metrics. In the synchronous case they also check that the server
 * transaction's inbound list holds exactly the client's guid. Both sides read and write the same
 * proxy struct built by struct().
 */
package com.bw.monitor.transform.thrift;

import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import org.apache.thrift.*;
import org.apache.thrift.async.*;
import org.apache.thrift.protocol.*;
import org.apache.thrift.server.*;
import org.apache.thrift.server.AbstractNonblockingServer.AsyncFrameBuffer;
import org.apache.thrift.transport.*;
import org.junit.Test;

/** Hand-written Thrift calls on 127.0.0.1: sync to a framed TSimpleServer, async to a TNonblockingServer. */
public class ThriftTest {
    /**
     * Name awaited for the server-side transaction of echo; both tests pass this instance to their
     * processor as the handler, so the name is built from this class.
     */
    static final String PEER = "Message/ExternalThrift/" + ThriftTest.class.getName() + "/echo";
    /**
     * Prefix the tests expect on client metrics, with host and port reading as unknown in both
     * tests.
     */
    static final String UNKNOWN = "ExternalThrift/unknown:unknown/";

    @Test
    public void syncCallIsNamedAndCarriesTheMetadata() throws Exception {
        // Clearing matters because await matches by name only: the other test also ends a
        // transaction named PEER, and its record could otherwise satisfy await(PEER) here.
        Recorder.ended().clear();
        // Port 0 lets the system pick a free port, which is read back when the client socket is
        // built.
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        // Not oneway, so the server writes a reply carrying the args unchanged, and receiveBase
        // then reads it.
        ProcessFunction<ThriftTest, TBase> fn = new ProcessFunction<ThriftTest, TBase>("echo") {
            protected boolean isOneway() { return false; }
            public TBase getResult(ThriftTest i, TBase args) { return args; }
            public TBase getEmptyArgsInstance() { return struct(); }
        };
        // Server and client both use framed transport; if only one side framed its messages, the
        // bytes would not parse.
        TServer server = new TSimpleServer(new TServer.Args(socket).transportFactory(new TFramedTransport.Factory())
                .processor(new TBaseProcessor<ThriftTest>(this, singletonMap("echo", fn)) { }));
        // serve() blocks until stop(), so it gets its own thread.
        new Thread(server::serve).start();
        TSocket s = new TSocket("127.0.0.1", socket.getServerSocket().getLocalPort());
        s.open();
        new Client(new TBinaryProtocol(new TFramedTransport(s))).echo();
        String client = Client.class.getName();
        // The client transaction is expected to be named after the Client class and its echo
        // method.
        TransactionRecord tx = await("Message/ExternalThrift/" + client + "/echo");
        // Awaited before stopping the server, so the server transaction has surely ended.
        TransactionRecord peer = await(PEER);
        server.stop();
        // Metric 0 must be the send and metric 1 the receive.
        assertEquals(tx.toString(), UNKNOWN + client + "/echo/sendRequest", tx.metrics.get(0));
        assertEquals(tx.toString(), UNKNOWN + client + "/echo/receiveResponse", tx.metrics.get(1));
        // the struct's own "###" must not leak into what the server reads
        assertEquals(singletonList(tx.guid), peer.inbound);
    }

    @Test
    public void asyncCallIsNamedAndStartsTheServerTransaction() throws Exception {
        Recorder.ended().clear();
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        // Oneway, so the server writes no reply, and start() has nothing to do.
        AsyncProcessFunction<ThriftTest, TBase, Object> fn = new AsyncProcessFunction<ThriftTest, TBase, Object>("echo") {
            protected boolean isOneway() { return true; }
            public void start(ThriftTest i, TBase args, AsyncMethodCallback<Object> done) { }
            public TBase getEmptyArgsInstance() { return struct(); }
            public AsyncMethodCallback getResultHandler(AsyncFrameBuffer fb, int seqid) { return null; }
        };
        TServer server = new TNonblockingServer(new TNonblockingServer.Args(socket)
                .processor(new TBaseAsyncProcessor(this, singletonMap("echo", fn))));
        new Thread(server::serve).start();
        TAsyncClientManager manager = new TAsyncClientManager();
        TNonblockingSocket s = new TNonblockingSocket("127.0.0.1", socket.getPort());
        TProtocolFactory pf = new TBinaryProtocol.Factory();
        // The final true marks the call oneway, so the manager finishes it once the args are
        // written and then runs Done.onComplete; TAsyncClient is abstract, hence the empty
        // subclass.
        TAsyncMethodCall<Object> call = new TAsyncMethodCall<Object>(new TAsyncClient(pf, manager, s) { }, pf, s, new Done(), true) {
            protected void write_args(TProtocol p) throws TException {
                // The ONEWAY type matches the function's isOneway; seqid 0 is never matched
                // against a reply.
                p.writeMessageBegin(new TMessage("echo", TMessageType.ONEWAY, 0));
                struct().write(p);
                p.writeMessageEnd();
            }
        };
        send(manager, call);
        // The callback shows up as its own transaction, named after Done.onComplete.
        TransactionRecord done = await("OtherTransaction/Java/" + Done.class.getName() + "/onComplete");
        await(PEER);
        server.stop();
        manager.stop();
        // The call is an anonymous class, so its runtime name is used to build the expected names.
        String name = call.getClass().getName();
        // Unlike the synchronous case, the send metric is expected in a transaction named after
        // the call class, with no method segment.
        assertEquals(UNKNOWN + name + "/sendRequest", await("Message/ExternalThrift/" + name).metrics.get(0));
        // The receiveResponse metric is expected in the callback's transaction.
        assertEquals(UNKNOWN + Done.class.getName() + "/receiveResponse", done.metrics.get(0));
    }

    /**
     * The dispatcher trace makes manager.call run inside a transaction.
     */
    @Trace(dispatcher = true)
    void send(TAsyncClientManager manager, TAsyncMethodCall<?> call) throws TException {
        manager.call(call);
    }

    /**
     * Only the fact that the callback runs matters, so both methods are empty.
     */
    static class Done implements AsyncMethodCallback<Object> {
        public void onComplete(Object call) { }
        public void onError(Exception e) { }
    }

    class Client extends TServiceClient {
        Client(TProtocol p) { super(p); }

        @Trace(dispatcher = true)
        void echo() throws TException {
            // Writes an echo call with the proxy struct as args; the reply is then read back into
            // a fresh struct.
            sendBase("echo", struct());
            receiveBase(struct(), "echo");
        }
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about 5 seconds. The array copy lets it scan while
     * other threads add records, and on timeout the AssertionError message lists what did end.
     */
    static TransactionRecord await(String name) throws InterruptedException {
        for (int i = 0; i < 500; i++, Thread.sleep(10))
            for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
                if (r.name.equals(name))
                    return r;
        throw new AssertionError(Recorder.ended());
    }

    /** A struct of one string field holding "###"; reading skips each field (the agent's too). */
    static TBase struct() {
        return (TBase) Proxy.newProxyInstance(TBase.class.getClassLoader(), new Class<?>[] {TBase.class}, (x, m, a) -> {
            TProtocol p = (TProtocol) a[0];
            // Reading skips a whole struct, so it works whatever fields arrive, including any the
            // agent adds.
            if (m.getName().equals("read")) {
                TProtocolUtil.skip(p, TType.STRUCT);
                return null;
            }
            // Every call other than read is handled as a write: one string field numbered 1, then
            // the stop marker.
            p.writeStructBegin(new TStruct("S"));
            p.writeFieldBegin(new TField("s", TType.STRING, (short) 1));
            p.writeString("###");
            p.writeFieldEnd();
            p.writeFieldStop();
            p.writeStructEnd();
            return null;
        });
    }
}
