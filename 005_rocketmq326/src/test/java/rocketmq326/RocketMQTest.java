/*
 * Runs a RocketMQ name server, a broker, a producer and a push consumer in the test JVM. Messages
 * are sent from traced dispatcher transactions. The tests check that the sending transaction is
 * named after the broker and that its id goes on the message. They also check that the consumer's
 * transaction is linked to the sender by that id.
 */
package rocketmq326;

import static org.junit.Assert.*;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.*;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.*;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.*;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;
import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.*;

import java.nio.file.*;

import org.junit.*;

/** RocketMQ name server, broker and clients in the test JVM; the servers stop with it. */
public class RocketMQTest {
    /**
     * Shared producer, started once in start and used by every send.
     */
    static DefaultMQProducer producer = new DefaultMQProducer("p005");

    @BeforeClass
    public static void start() throws Exception {
        // set by the servers' launchers: without it the name server drops the broker's topics
        System.setProperty(RemotingCommand.RemotingVersionKey, "" + MQVersion.CurrentVersion);
        // A fresh store directory under target for each run.
        String dir = Files.createTempDirectory(Paths.get("target"), "rmq").toString();
        NamesrvController ns = new NamesrvController(new NamesrvConfig(), server(19876));
        ns.initialize();
        ns.start();
        BrokerConfig bc = new BrokerConfig();
        bc.setBrokerName("broker-a");
        bc.setBrokerIP1("127.0.0.1");
        bc.setNamesrvAddr("127.0.0.1:19876");
        MessageStoreConfig sc = new MessageStoreConfig();
        sc.setStorePathRootDir(dir);
        sc.setStorePathCommitLog(dir + "/commitlog");
        // 1 << 24 = 16777216 bytes per commit log file.
        sc.setMapedFileSizeCommitLog(1 << 24);
        sc.setMaxIndexNum(4000);
        sc.setHaListenPort(20912);
        // The name server is started first, so the broker on 20911 can register with it at 19876.
        BrokerController broker = new BrokerController(bc, server(20911), new NettyClientConfig(), sc);
        broker.initialize();
        // The topic is set on the broker before it starts.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig("T005", 1, 1, 6));
        broker.start();
        producer.setNamesrvAddr("127.0.0.1:19876");
        producer.start();
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("c005");
        consumer.setNamesrvAddr("127.0.0.1:19876");
        // Starting from the first offset, the consumer also receives messages sent by the other
        // test; matching by guid tells them apart.
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe("T005", "*");
        // Acks every batch; the test only needs the consuming to happen.
        consumer.registerMessageListener((MessageListenerConcurrently) (m, c) -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        consumer.start();
    }

    /**
     * Server config that differs from the defaults only in its listen port.
     */
    static NettyServerConfig server(int port) {
        NettyServerConfig c = new NettyServerConfig();
        c.setListenPort(port);
        return c;
    }

    @Test
    public void sendIsNamedAndCarriesTheHeaders() throws Exception {
        Message m = new Message("T005", new byte[1]);
        TransactionRecord p = send(m);
        assertEquals("Message/RocketMQ/Queue/Named/broker-a", p.name);
        assertTrue(p.metrics.contains("MessageBroker/RocketMQ/Queue/Produce/Named/broker-a"));
    }

    @Test
    public void consumedBatchStartsALinkedTransaction() throws Exception {
        TransactionRecord p = send(new Message("T005", new byte[1]));
        // Polls up to 1000 times, 20 ms apart (about 20 s), for a transaction whose inbound ids
        // include the sender's guid.
        for (int i = 0; i < 1000; i++, Thread.sleep(20))
            for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
                if (r.inbound.contains(p.guid)) {
                    assertEquals("Message/RocketMQ/Queue/Named/broker-a", r.name);
                    assertTrue(r.web && r.metrics.contains("MessageBroker/RocketMQ/Queue/Consume/Named/broker-a"));
                    return;
                }
        fail();
    }

    /** @return the sending transaction: the one whose id the message carries. */
    TransactionRecord send(Message m) throws Exception {
        // The traced call ends its transaction before the scan, and the message object carries the
        // id the agent set on it.
        produce(m);
        for (TransactionRecord r : Recorder.ended().toArray(new TransactionRecord[0]))
            if (r.guid.equals(m.getProperty("BlueWareID")))
                return r;
        throw new AssertionError("no transaction with the message's id " + m.getProperty("BlueWareID"));
    }

    @Trace(dispatcher = true)
    void produce(Message m) throws Exception {
        producer.send(m);
    }
}
