package com.bw.monitor.transform.springws10;

import com.blueware.api.agent.OneApm;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.Iterator;
import java.util.logging.Level;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;

import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapHeaderElement;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;

/**
 * Names Spring-WS transactions under the "SpringWS" prefix and adds the SOAP action and header
 * entries of a request as custom attributes. No method throws: a failure is logged at FINE.
 */
public class SpringWSUtils {
	private static final String SPRINGWS_PREFIX = "SpringWS";

	private static final String SOAP_ACTION = "soap.action";
	private static final String SOAP_HEADER_PREFIX = "soap.header.";

	/**
	 * The name part is the local name of the payload's root element, so a body holding
	 * "&lt;o:GetOrder&gt;" gives "SpringWS/GetOrder". An empty body falls back to the SOAP action.
	 */
	public static void nameTransaction(SaajSoapMessage message) {
		try {
			String operation = getPayloadName(message.getSaajMessage().getSOAPBody());
			if (operation == null) {
				operation = message.getSoapAction();
			}
			// An empty operation sets no name and leaves any earlier one.
			if (operation != null && operation.length() > 0) {
				// FRAMEWORK_HIGH puts this name above names set at FRAMEWORK_LOW, such as JSP page
				// names.
				AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.FRAMEWORK_HIGH, true,
						SPRINGWS_PREFIX, new String[] { operation });
			}
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, e, "SpringWSUtils nameTransaction(SaajSoapMessage) exception");
		}
	}

	/**
	 * Adds "soap.action" and, for each SOAP header element, "soap.header.&lt;local name&gt;" with the
	 * element's text.
	 */
	public static void addCustomAttributes(SoapMessage message) {
		try {
			String action = message.getSoapAction();
			if (action != null && action.length() > 0) {
				// A blank action adds no attribute.
				OneApm.addCustomParameter(SOAP_ACTION, action);
			}
			SoapHeader header = message.getSoapHeader();
			// A message may have no header; then only the action is added.
			if (header != null) {
				for (Iterator it = header.examineAllHeaderElements(); it.hasNext();) {
					SoapHeaderElement element = (SoapHeaderElement) it.next();
					// A header element "<h:TraceId>" gives the attribute "soap.header.TraceId".
					OneApm.addCustomParameter(SOAP_HEADER_PREFIX + element.getName().getLocalPart(), element.getText());
				}
			}
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINE, e, "SpringWSUtils addCustomAttributes(SoapMessage) exception");
		}
	}

	private static String getPayloadName(SOAPBody body) {
		// The first element child of the body is the payload; text and comments are skipped.
		for (Iterator it = body.getChildElements(); it.hasNext();) {
			Object child = it.next();
			if (child instanceof SOAPElement) {
				// The local name drops the prefix: "o:GetOrder" gives "GetOrder".
				return ((SOAPElement) child).getElementName().getLocalName();
			}
		}
		// A body holding only text or comments also gives null, and the caller falls back to the
		// SOAP action.
		return null;
	}
}
