/*
 * Sends a JSON call to ControlServiceImpl that names the Orders class and its query method, then
 * checks the JSON answer and the newest ended transaction. The transaction must be named
 * Ecpcore/<class>/<method>, keep the id parameter as request.id and carry a Java metric for the
 * method.
 */
package com.ai.ecpcore.control;

import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** Runs a JSON request through the control service with the agent attached. */
public class ControlServiceTest {
    public static class Orders {
        public Object query(Map<String, String> params) {
            return "order " + params.get("id");
        }
    }

    @Test
    public void requestNamesTheTransactionWithItsParameters() {
        String service = Orders.class.getName();
        String answer = new ControlServiceImpl().execute(
                "{\"service\":\"" + service + "\",\"method\":\"query\",\"params\":{\"id\":\"7\"}}");
        assertEquals("{\"code\":\"0\",\"result\":\"order 7\"}", answer);
        List<TransactionRecord> ended = Recorder.ended();
        // The newest record is at the end of the list.
        TransactionRecord tx = ended.get(ended.size() - 1);
        assertEquals(tx.toString(), "Ecpcore/" + service + "/query", tx.name);
        assertEquals("7", tx.params.get("request.id"));
        assertTrue(tx.toString(), tx.metrics.contains("Java/" + service + "/query"));
    }
}
