/* Stand-in for TongLinkQ's queue client TlqQCU: puts a copy of a message on the queue its options
   name and gets the oldest one back into the caller's message. The queues live in memory and are
   shared by every client of the JVM, the way clients share one queue server. */
package com.pelbevia.tlq.base;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TlqQCU {
    private static final Map<String, Queue<Map<String, String>>> QUEUES =
            new ConcurrentHashMap<String, Queue<Map<String, String>>>();

    public void putMessage(TlqMessage message, TlqMsgOpt opt) throws TlqException {
        queue(opt).add(message.copyProperties());
    }

    /** Returns 0 once the oldest message of the queue is in {@code message}. */
    public int getMessage(TlqMessage message, TlqMsgOpt opt) throws TlqException {
        Map<String, String> properties = queue(opt).poll();
        if (properties == null) {
            throw new TlqException("no message on queue " + opt.QueName);
        }
        message.setProperties(properties);
        return 0;
    }

    private static Queue<Map<String, String>> queue(TlqMsgOpt opt) throws TlqException {
        if (opt == null || opt.QueName == null) {
            throw new TlqException("no queue name");
        }
        Queue<Map<String, String>> queue = QUEUES.get(opt.QueName);
        if (queue == null) {
            QUEUES.putIfAbsent(opt.QueName, new ConcurrentLinkedQueue<Map<String, String>>());
            queue = QUEUES.get(opt.QueName);
        }
        return queue;
    }
}
