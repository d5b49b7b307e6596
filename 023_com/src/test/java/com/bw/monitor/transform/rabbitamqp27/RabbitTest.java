/*
 * Exercises the woven RabbitMQ client against a broker on 127.0.0.1. Publishing inside a
 * dispatcher transaction names that transaction after the queue and writes its guid into the
 * message headers. basicGet, a push consumer and QueueingConsumer.nextDelivery each produce a
 * consume transaction linked back to that guid. Producer-side records are picked by the traced
 * method's metric, and consumer-side records by polling for an inbound guid.
 */
package com.bw.monitor.transform.rabbitamqp27;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.rabbitmq.client.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.*;

/** amqp-client against the local rabbitmq-server. Consumer and QueueingConsumer compile here as
 * the weave classes: the test reaches them through DefaultConsumer and reflection. */
public class RabbitTest {
    static Channel ch;

    @BeforeClass
    public static void open() throws Exception {
        ConnectionFactory f = new ConnectionFactory();
        f.setHost("127.0.0.1");
        ch = f.newConnection().createChannel();
        // Each test gets its own queue, declared non-durable and exclusive to this connection, so
        // one test's messages never reach another's.
        for (String q : new String[] {"q23a", "q23b", "q23c", "q23d", "q23e"})
            ch.queueDeclare(q, false, true, false, null);
    }

    @Test
    public void publishIsNamedAndCarriesTheHeaders() throws Exception {
        TransactionRecord p = publish("q23a");
        assertEquals("Message/RabbitMQ/Queue/Named/q23a", p.name);
        assertTrue(p.metrics.contains("MessageBroker/RabbitMQ/Queue/Produce/Named/q23a"));
        // The guid is read back from the ID header of the message as the broker stored it.
        assertEquals(p.guid, ch.basicGet("q23a", true).getProps().getHeaders().get("BlueWareID").toString());
    }

    @Test
    public void publishWithoutPropertiesLeavesNoHeadersBehind() throws Exception {
        publish("q23e");
        ch.basicGet("q23e", true);
        ch.basicPublish("", "q23e", null, new byte[1]); // outside a transaction
        Map<String, Object> headers = ch.basicGet("q23e", true).getProps().getHeaders();
        // With null properties and no transaction, the message must arrive either without headers
        // or without the ID header.
        assertTrue(String.valueOf(headers), headers == null || !headers.containsKey("BlueWareID"));
    }

    @Test
    public void getReadsTheHeadersOrTheReply() throws Exception {
        TransactionRecord p = publish("q23b");
        TransactionRecord r = get("q23b");
        assertTrue(r.metrics.contains("MessageBroker/RabbitMQ/Queue/Consume/Named/q23b"));
        assertTrue(r.inbound.contains(p.guid));
        // On a server-named queue the inbound value is "response:" plus the publisher's guid and a
        // suffix, not the plain guid.
        String temp = ch.queueDeclare().getQueue();
        p = publish(temp);
        assertTrue(get(temp).inbound.get(0).startsWith("response:" + p.guid + ";"));
    }

    @Test
    public void pushConsumerStartsALinkedTransaction() throws Exception {
        TransactionRecord p = publish("q23c");
        // Casting through Object lets javac accept the DefaultConsumer as this module's
        // compile-time Consumer.
        ch.basicConsume("q23c", true, (Consumer) (Object) new DefaultConsumer(ch));
        assertNotNull(find(p.guid, "MessageBroker/RabbitMQ/Queue/Consume/Named/q23c"));
    }

    @Test
    public void nextDeliveryIsNamedAndLinked() throws Exception {
        TransactionRecord p = publish("q23d");
        // Built reflectively through the Channel constructor and then cast, so javac never needs
        // that constructor on the compile-time QueueingConsumer.
        Object qc = QueueingConsumer.class.getConstructor(Channel.class).newInstance(ch);
        ch.basicConsume("q23d", true, (Consumer) qc);
        deliver((QueueingConsumer) qc);
        assertNotNull(find(p.guid, "MessageBroker/RabbitMQ/Queue/Consume/Named/q23d", "Java/" + getClass().getName() + "/deliver"));
    }

    /**
     * dispatcher = true makes each helper start its own transaction, whose
     * Java/RabbitTest/<method> metric lets last() find it.
     */
    @Trace(dispatcher = true)
    void send(String q) throws Exception {
        ch.basicPublish("", q, null, new byte[1]);
    }

    @Trace(dispatcher = true)
    void take(String q) throws Exception {
        assertNotNull(ch.basicGet(q, true));
    }

    @Trace(dispatcher = true)
    void deliver(QueueingConsumer qc) throws Exception {
        qc.nextDelivery();
    }

    TransactionRecord publish(String q) throws Exception {
        send(q);
        return last("send");
    }

    TransactionRecord get(String q) throws Exception {
        take(q);
        return last("take");
    }

    static TransactionRecord find(String inbound, String... metrics) throws InterruptedException {
        // Polls 400 times at 5 ms, about two seconds, for a record whose inbound list holds the
        // guid and whose metrics include every given name; returns null if none appears.
        for (int i = 0; i < 400; i++, Thread.sleep(5))
            for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
                if (r.inbound.contains(inbound) && r.metrics.containsAll(Arrays.asList(metrics)))
                    return r;
        return null;
    }

    /** @return the last transaction of the test's method; consumers end theirs on other threads. */
    static TransactionRecord last(String method) {
        TransactionRecord last = null;
        // Each match overwrites the previous one, so the newest matching record wins.
        for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
            if (r.metrics.contains("Java/" + RabbitTest.class.getName() + "/" + method))
                last = r;
        return last;
    }
}
