/*
 * put runs putMessage inside a dispatcher transaction and returns the last ended transaction. opt
 * builds the queue name and operate type. getMessage is called outside any transaction and must
 * start its own consume transaction, linked to the producer.
 */
package com.bw.monitor.transform.tonglinkq81;

import static org.junit.Assert.*;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.pelbevia.tlq.base.*;

import java.util.List;

import org.junit.Test;

/** Puts and gets through the TongLinkQ stand-in's in-memory queues with the agent attached. */
public class TlqQCUTest {

    @Test
    public void putIsNamedAfterTheQueueAndCarriesTheHeaders() throws TlqException {
        TlqMessage m = new TlqMessage();
        TransactionRecord p = put(m, "Q1", 0);
        assertEquals("Message/TongLQ/Queue/Produce/Named/Q1", p.name);
        assertTrue(p.metrics.contains("MessageBroker/TongLQ/Queue/Produce/Named/Q1"));
        // The producer's guid is written into the message itself.
        assertEquals(p.guid, m.getStringProperty("BlueWareID"));
        // With an empty queue name and OperateType 3, the transaction is named after
        // TLQ.SYS.BROKER.SYN.
        assertEquals("Message/TongLQ/Queue/Produce/Named/TLQ.SYS.BROKER.SYN", put(m, "", 3).name);
    }

    @Test
    public void getStartsALinkedTransaction() throws TlqException {
        TransactionRecord p = put(new TlqMessage(), "Q2", 0);
        TlqMessage m = new TlqMessage();
        // 0 is the success code.
        assertEquals(0, new TlqQCU().getMessage(m, opt("Q2", 0)));
        TransactionRecord r = last();
        assertEquals("Message/TongLQ/Queue/Consume/Named/Q2", r.name);
        assertTrue(r.metrics.contains("MessageBroker/TongLQ/Queue/Consume/Named/Q2"));
        assertTrue(r.web && r.inbound.contains(p.guid));
        // The received message carries the producer's guid.
        assertEquals(p.guid, m.getStringProperty("BlueWareID"));
    }

    TransactionRecord put(TlqMessage m, String queue, int type) throws TlqException {
        send(m, opt(queue, type));
        return last();
    }

    @Trace(dispatcher = true)
    void send(TlqMessage m, TlqMsgOpt opt) throws TlqException {
        new TlqQCU().putMessage(m, opt);
    }

    static TlqMsgOpt opt(String queue, int type) {
        TlqMsgOpt opt = new TlqMsgOpt();
        opt.QueName = queue;
        opt.OperateType = type;
        return opt;
    }

    static TransactionRecord last() {
        // Assumes the transaction just ended is the last one in the list.
        List<TransactionRecord> ended = Recorder.ended();
        return ended.get(ended.size() - 1);
    }
}
