package com.bw.monitor.transform.rabbitamqp350;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.rabbitmq.client.*;

import java.util.List;

import org.junit.*;

/** amqp-client 3.5 against the local rabbitmq-server. QueueingConsumer compiles here as the weave
 * class: the test makes one by reflection. */
public class RabbitTest {
    static Channel ch;

    @BeforeClass
    public static void open() throws Exception {
        ConnectionFactory f = new ConnectionFactory();
        f.setHost("127.0.0.1");
        ch = f.newConnection().createChannel();
        // Declared non-durable, non-exclusive and auto-delete, one queue per test, so tests do not
        // read each other's messages.
        for (String q : new String[] {"q39a", "q39b", "q39c"})
            ch.queueDeclare(q, false, true, false, null);
    }

    @Test
    public void publishIsNamedAndCarriesTheHeaders() throws Exception {
        TransactionRecord p = publish("q39a");
        assertEquals("Message/RabbitMQ/Queue/Named/q39a", p.name);
        assertTrue(p.metrics.contains("MessageBroker/RabbitMQ/Queue/Produce/Named/q39a"));
        // The message is read back outside any traced method; its header must carry the producer
        // transaction's guid.
        assertEquals(p.guid, ch.basicGet("q39a", true).getProps().getHeaders().get("BlueWareID").toString());
    }

    @Test
    public void getIsNamedAndLinked() throws Exception {
        TransactionRecord p = publish("q39b");
        // Auto-ack removes the message as it is read; take fails if the queue is empty.
        take("q39b");
        TransactionRecord r = last();
        assertEquals("Message/RabbitMQ/Queue/Named/q39b", r.name);
        assertTrue(r.metrics.contains("MessageBroker/RabbitMQ/Queue/Consume/Named/q39b"));
        assertTrue(r.inbound.contains(p.guid));
    }

    @Test
    public void nextDeliveryIsNamedAndLinked() throws Exception {
        TransactionRecord p = publish("q39c");
        // The consumer is registered with auto-ack, so nextDelivery below returns the published
        // message without an explicit ack.
        Object qc = QueueingConsumer.class.getConstructor(Channel.class).newInstance(ch);
        ch.basicConsume("q39c", true, (Consumer) qc);
        deliver((QueueingConsumer) qc);
        TransactionRecord r = last();
        assertTrue(r.metrics.contains("MessageBroker/RabbitMQ/Queue/Consume/Named/q39c"));
        assertTrue(r.inbound.contains(p.guid));
    }

    @Trace(dispatcher = true)
    void send(String q) throws Exception {
        // The default exchange "" routes by queue name, so the message goes straight to q.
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

    /**
     * send's transaction ends before send returns, so last reads it as the newest.
     */
    TransactionRecord publish(String q) throws Exception {
        send(q);
        return last();
    }

    /**
     * Assumes the traced call just made produced the newest ended transaction.
     */
    static TransactionRecord last() {
        List<TransactionRecord> ended = Recorder.ended();
        return ended.get(ended.size() - 1);
    }
}
