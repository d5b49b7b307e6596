/*
 * Puts a Spring-WS MessageDispatcher behind a servlet on an embedded Tomcat and posts SOAP
 * envelopes to it. The tests check the transaction name taken from the payload element and the
 * attributes taken from the SOAP action and header entries. Every request is mapped to one
 * endpoint, which throws when the action contains "fail"; SimpleSoapExceptionResolver then turns
 * that into a fault. post() builds the envelope and returns the status, and ended() polls the
 * recorder by transaction name.
 */
package com.bw.monitor.transform.springws10;

import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

import com.blueware.monitor.core.*;
import java.net.*;
import javax.servlet.http.*;
import javax.xml.soap.MessageFactory;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.*;
import org.springframework.beans.*;
import org.springframework.ws.server.*;
import org.springframework.ws.server.endpoint.MessageEndpoint;
import org.springframework.ws.server.endpoint.adapter.MessageEndpointAdapter;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.soap.server.endpoint.SimpleSoapExceptionResolver;
import org.springframework.ws.transport.http.WebServiceMessageReceiverHandlerAdapter;

public class MessageDispatcherTest {
    static Tomcat tomcat = new Tomcat();

    @BeforeClass
    public static void start() throws Exception {
        // Unless it throws, the endpoint writes no response message.
        MessageEndpoint endpoint = c -> {
            if (((SoapMessage) c.getRequest()).getSoapAction().contains("fail"))
                throw new IllegalStateException("boom");
        };
        // BeanWrapper sets the dispatcher's three lists by property name through reflection.
        BeanWrapper d = new BeanWrapperImpl(new MessageDispatcher()); // its weave class lacks the setters
        // The mapping ignores the message context, so every request reaches the same endpoint.
        d.setPropertyValue("endpointMappings", singletonList((EndpointMapping) c -> new EndpointInvocationChain(endpoint)));
        d.setPropertyValue("endpointAdapters", singletonList(new MessageEndpointAdapter()));
        d.setPropertyValue("endpointExceptionResolvers", singletonList(new SimpleSoapExceptionResolver()));
        WebServiceMessageReceiverHandlerAdapter adapter = new WebServiceMessageReceiverHandlerAdapter();
        // The SAAJ factory makes each request a SaajSoapMessage, the type that transaction naming
        // reads the body from.
        adapter.setMessageFactory(new SaajSoapMessageFactory(MessageFactory.newInstance()));
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("", null);
        Tomcat.addServlet(ctx, "ws", new HttpServlet() {
            // Checked exceptions from handle are wrapped because this doPost declares none.
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
                try {
                    // The dispatcher itself is passed as the handler for the adapter to run.
                    adapter.handle(req, resp, d.getWrappedInstance());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        ctx.addServletMapping("/*", "ws");
        tomcat.start();
    }

    @Test
    public void requestNamesTheTransactionAndAddsAttributes() throws Exception {
        // The Tenant header element should become soap.header.Tenant = "acme", and the payload
        // element o:GetOrder gives the name SpringWS/GetOrder.
        post("urn:get", "<t:Tenant xmlns:t='urn:t'>acme</t:Tenant>", "GetOrder");
        TransactionRecord tx = ended("SpringWS/GetOrder");
        assertEquals(tx.toString(), "urn:get", tx.params.get("soap.action"));
        assertEquals(tx.toString(), "acme", tx.params.get("soap.header.Tenant"));
    }

    @Test
    public void resolvedEndpointExceptionIsReported() throws Exception {
        // The resolved exception becomes a fault with status 500, and the error must still be
        // recorded on the transaction.
        assertEquals(500, post("urn:fail", "", "Cancel"));
        assertTrue(ended("SpringWS/Cancel").errors.toString().contains("boom"));
    }

    static int post(String action, String header, String payload) throws Exception {
        URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.setRequestProperty("SOAPAction", action);
        // The header text is inserted verbatim; the payload becomes an empty element in namespace
        // urn:o, so "Cancel" gives <o:Cancel xmlns:o='urn:o'/> with local name Cancel.
        c.getOutputStream().write(("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Header>" + header
                + "</s:Header><s:Body><o:" + payload + " xmlns:o='urn:o'/></s:Body></s:Envelope>").getBytes());
        return c.getResponseCode();
    }

    static TransactionRecord ended(String name) throws Exception {
        // Polls up to 50 times at 100 ms, about 5 seconds, over a fresh array each pass.
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (TransactionRecord tx : Recorder.ended().toArray(new TransactionRecord[0]))
                if (tx.name.equals(name))
                    return tx;
        throw new AssertionError(Recorder.ended());
    }
}
