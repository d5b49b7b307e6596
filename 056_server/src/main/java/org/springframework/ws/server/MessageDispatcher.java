/*
 * Instruments Spring Web Services dispatch for a monitoring agent: SAAJ SOAP requests name the
 * transaction and add custom attributes before the original receive runs, and endpoint exceptions
 * are reported after their original handling.
 */
package org.springframework.ws.server;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.bw.monitor.transform.springws10.SpringWSUtils;

import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;

@Weave(type = MatchType.BaseClass)
public class MessageDispatcher {

	public void receive(MessageContext messageContext){
		WebServiceMessage request = messageContext.getRequest();
		SaajSoapMessage message = null;
		// Any other request type, or a null request, leaves message null and skips straight to the
		// original dispatch.
		if(request instanceof SaajSoapMessage){
			message = (SaajSoapMessage)request;
		}
		
		if(message != null){
			SpringWSUtils.nameTransaction(message);
			SpringWSUtils.addCustomAttributes((SoapMessage)request);
		}
			
		Weaver.callOriginal();
	}
	
    protected void processEndpointException(MessageContext messageContext, Object endpoint, Exception ex) throws Exception {
        Weaver.callOriginal();
        // Reached only when the original handling returns normally; if it rethrows, this report is
        // skipped.
        OneApm.noticeError(ex);
    }
}
