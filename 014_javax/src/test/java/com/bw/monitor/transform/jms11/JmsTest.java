/*
 * Tests run against an ActiveMQ broker embedded in the JVM. produce sends four messages inside one
 * dispatcher transaction, using each of QueueSender's four send overloads. send then looks up the
 * ended transaction named after the queue, and each test checks names, metrics and the guid the
 * messages carry. The static session is shared by every test. Each test uses its own queue, so one
 * test's messages never reach another test's receiver.
 */
package com.bw.monitor.transform.jms11;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.lang.reflect.Proxy;

import javax.jms.*;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.junit.*;

/** JMS on an in-JVM ActiveMQ. The woven interfaces compile here as the weave classes: the test
 * calls QueueSender and ActiveMQ's consumer instead. */
public class JmsTest {
    static QueueSession s;
    /**
     * Filled by produce on each call; only index 3 carries the k=v property that the listener test
     * searches for.
     */
    Message[] sent = new Message[4];

    @BeforeClass
    public static void start() throws JMSException {
        QueueConnection c = new ActiveMQConnectionFactory("vm://p014?broker.persistent=false&broker.useJmx=false")
                .createQueueConnection();
        // A JMS connection delivers nothing to consumers until it is started.
        c.start();
        s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @Test
    public void sendsAreNamedAndCarryTheHeaders() throws Exception {
        TransactionRecord p = send("q1");
        assertEquals("Message/ActiveMQ/Queue/Produce/Named/q1", p.name);
        assertTrue(p.metrics.contains("MessageBroker/ActiveMQ/Queue/Produce/Named/q1"));
        // Every message, whichever send overload sent it, must carry the producing transaction's
        // guid as BlueWareID.
        for (Message m : sent)
            assertEquals(p.guid, m.getStringProperty("BlueWareID"));
    }

    @Test
    public void receivesStartLinkedTransactions() throws Exception {
        TransactionRecord p = send("q2");
        ActiveMQMessageConsumer c = (ActiveMQMessageConsumer) s.createReceiver(s.createQueue("q2"));
        // The four messages are taken with four different receive forms: timed, blocking, polled
        // receiveNoWait and timed again.
        assertNotNull(c.receive(1000));
        assertNotNull(c.receive());
        // Polls until a message arrives, so the number of empty receiveNoWait calls varies from
        // run to run.
        while (c.receiveNoWait() == null)
            Thread.sleep(10);
        assertNotNull(c.receive(1000));
        assertNull(c.receiveNoWait());
        // The total must come to four, so any transaction that an empty receive ends under the
        // consumer's class name counts against the four messages.
        int caused = 0; // the four received, and any empty receive that was not ignored
        // Iterates an array snapshot, so transactions that other threads end meanwhile cannot
        // disturb the loop.
        for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
            if (r.name.equals("Message/ActiveMQ/Queue/Consume/Named/q2") && r.web && r.inbound.contains(p.guid)
                    || r.name.startsWith("OtherTransaction/Java/" + ActiveMQMessageConsumer.class.getName()))
                caused++;
        assertEquals(4, caused);
    }

    @Test
    public void listenerStartsATransactionWithTheProperties() throws Exception {
        ((ActiveMQMessageConsumer) s.createReceiver(s.createQueue("q3"))).setMessageListener((MessageListener) Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Class.forName("javax.jms.MessageListener")},
                        (o, m, a) -> null));
        TransactionRecord p = send("q3");
        // Polls up to 400 times with 5 ms between passes, about two seconds, because delivery to
        // the listener runs on another thread.
        for (int i = 0; i < 400; i++, Thread.sleep(5))
            for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
                if ("v".equals(r.params.get("k"))) {
                    assertEquals("Message/ActiveMQ/Queue/Consume/Named/q3", r.name);
                    assertTrue(r.inbound.contains(p.guid));
                    return;
                }
        fail();
    }

    /** @return the sending transaction, named after the queue. */
    TransactionRecord send(String queue) throws JMSException {
        // produce's transaction has ended by the time it returns, so it can be found among the
        // ended ones.
        produce(s.createQueue(queue));
        for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
            if (r.name.equals("Message/ActiveMQ/Queue/Produce/Named/" + queue))
                return r;
        throw new AssertionError("no transaction named after " + queue);
    }

    @Trace(dispatcher = true)
    void produce(Queue q) throws JMSException {
        for (int i = 0; i < 4; i++)
            sent[i] = s.createTextMessage();
        sent[3].setStringProperty("k", "v");
        // bound is fixed to q; any has no destination and is given q on each send.
        QueueSender bound = s.createSender(q), any = s.createSender(null);
        bound.send(sent[0]);
        bound.send(sent[1], DeliveryMode.NON_PERSISTENT, 4, 0);
        any.send(q, sent[2]);
        any.send(q, sent[3], DeliveryMode.NON_PERSISTENT, 4, 0);
    }
}
