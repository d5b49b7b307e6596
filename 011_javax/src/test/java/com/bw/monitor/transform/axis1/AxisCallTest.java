/*
 * Serves a fixed SOAP reply from a JDK HttpServer on loopback and calls it through a dynamic Axis
 * Call inside a dispatcher trace. The test checks that the call returns pong and that the last
 * ended transaction holds the ExternalXmlRpc metric for Call.invoke. It also checks that the
 * request reached the server carrying that transaction's guid in X-BlueWare-ID.
 */
package com.bw.monitor.transform.axis1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.junit.Test;

/**
 * A dynamic Axis Call against a local JDK HttpServer answering with a canned SOAP response.
 */
public class AxisCallTest {

    /**
     * An rpc-encoded echoResponse whose one string element holds pong, the value the test expects
     * invoke to return.
     */
    private static final String REPLY = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:echoResponse"
            + " xmlns:ns1=\"urn:echo\"><r xsi:type=\"xsd:string\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">pong</r>"
            + "</ns1:echoResponse></soapenv:Body></soapenv:Envelope>";

    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String seenId;

    @Test
    public void invokeIsAnExternalCallCarryingTheIdHeader() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seenId = ex.getRequestHeaders().getFirst("X-BlueWare-ID");
            byte[] body = REPLY.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The content length is known up front from the encoded bytes.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            assertEquals("pong", echo("http://127.0.0.1:" + server.getAddress().getPort() + "/echo"));
            List<TransactionRecord> ended = Recorder.ended();
            // The echo transaction is taken to be the last one ended once invoke returns.
            TransactionRecord tx = ended.get(ended.size() - 1);
            assertTrue(tx.toString(), tx.metrics.contains("ExternalXmlRpc/" + Call.class.getName() + "/invoke"));
            assertEquals(tx.guid, seenId);
        } finally {
            server.stop(0);
        }
    }

    /**
     * The dispatcher trace makes echo its own transaction, so invoke runs inside one.
     */
    @Trace(dispatcher = true)
    private Object echo(String endpoint) throws Exception {
        Call call = new Call(new Service());
        call.setTargetEndpointAddress(endpoint);
        call.setOperationName(new QName("urn:echo", "echo"));
        // Declaring the parameter and return types lets Axis encode ping and decode the string
        // reply.
        call.addParameter("msg", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_STRING);
        return call.invoke(new Object[] {"ping"});
    }
}
