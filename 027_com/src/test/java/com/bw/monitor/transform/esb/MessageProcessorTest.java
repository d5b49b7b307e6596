/*
 * Runs proxy-service requests through MessageProcessor.processRequest with a router named Orders
 * and a lambda business service that either answers through its callback or reports an error. Each
 * test reads the newest ended transaction: its ESB name and rollup, the processRequest and
 * callback metrics, the captured body and header, and the errors. The message body must still read
 * back as text after the agent has captured it.
 */
package com.bw.monitor.transform.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.BusinessService;
import com.bea.wli.sb.pipeline.MessageProcessor;
import com.bea.wli.sb.pipeline.Router;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.sources.SingleUseSource;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

/**
 * Proxy-service requests through the service bus stand-in with this part woven.
 */
public class MessageProcessorTest {

    @Test
    public void requestIsNamedAfterItsRouterAndItsBodyStaysReadable() throws Exception {
        // The service answers with a new <b/> body, so both the recorded osb.body and the
        // message's own body show the response rather than the <a/> request.
        MessageContext message = process((body, callback) -> callback.onReceiveResponse(() -> source("<b/>")));
        TransactionRecord tx = last();
        assertEquals("ESB/ESB/Orders", tx.name);
        assertTrue(tx.web);
        assertTrue(tx.rollups.contains("ESB/all"));
        assertTrue(tx.toString(), tx.metrics.contains("ESB/com.bea.wli.sb.pipeline.MessageProcessor/processRequest"));
        assertTrue(tx.metrics.contains("Java/com.bea.wli.sb.pipeline.RouterCallback/onReceiveResponse"));
        assertEquals("<b/>", tx.params.get("osb.body"));
        assertEquals("<h/>", tx.params.get("osb.head"));
        assertEquals("<b/>", message.getBody().toString());
    }

    @Test
    public void aBodyThatIsNotXmlIsKeptAsText() throws Exception {
        // Built directly rather than through process(), because this body must not be XML and the
        // service does nothing.
        MessageContext message = new MessageContext(source("not xml"), source("<h/>"));
        MessageProcessor.processRequest(new RouterContext(new Router("Orders", (body, callback) -> {}), message));
        assertEquals("not xml", message.getBody().toString());
    }

    @Test
    public void routingErrorAndThePipelineFailureAreReported() throws Exception {
        // One routing error yields two entries: the callback's message and a PipelineException
        // built from the code and the message.
        process((body, callback) -> callback.onError(null, "BEA-380000", "Not Found"));
        List<String> errors = last().errors;
        assertTrue(errors.toString(), errors.contains("Not Found"));
        assertTrue(errors.contains("com.bea.wli.sb.pipeline.PipelineException: BEA-380000: Not Found"));
    }

    private static MessageContext process(BusinessService service) throws Exception {
        MessageContext message = new MessageContext(source("<a/>"), source("<h/>"));
        MessageProcessor.processRequest(new RouterContext(new Router("Orders", service), message));
        return message;
    }

    private static SingleUseSource source(String xml) {
        return new SingleUseSource(new ByteArrayInputStream(xml.getBytes()));
    }

    private static TransactionRecord last() {
        List<TransactionRecord> ended = Recorder.ended();
        return ended.get(ended.size() - 1);
    }
}
