/*
 * Woven into MessageDispatcher and its subclasses to add monitoring around the original code.
 * Endpoint exceptions are reported as errors. Incoming SAAJ SOAP requests name the transaction and
 * add custom attributes before the original dispatch runs.
 */
package org.springframework.ws.server;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.springws10.SpringWSUtils;

import java.util.logging.Level;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;

@Weave(type = MatchType.BaseClass)
public class MessageDispatcher {

    protected void processEndpointException(MessageContext messageContext, Object endpoint, Exception ex) throws Exception {
        Weaver.callOriginal();
        // Reached only if the original handling returns normally; if it rethrows, the exception is
        // not reported here.
        OneApm.noticeError(ex);
    }

    public void receive(MessageContext messageContext) {
        try {
            WebServiceMessage message = messageContext.getRequest();
            // Other request message types pass through without naming or attributes.
            if (message instanceof SaajSoapMessage) {
                SpringWSUtils.nameTransaction((SaajSoapMessage) message);
                SpringWSUtils.addCustomAttributes((SoapMessage) message);
            }
        } catch (Throwable e) {
            // Naming failures are logged at FINE and swallowed, so monitoring problems never block
            // the dispatch below.
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "spring-ws-1.0 MessageDispatcher receive(MessageContext) exception");
        }

        // Runs after naming, so the transaction name is set before any endpoint processing.
        Weaver.callOriginal();
    }
}
