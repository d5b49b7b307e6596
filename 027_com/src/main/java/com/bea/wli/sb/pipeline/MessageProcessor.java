package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.sources.DOMSource;
import com.bea.wli.sb.sources.SingleUseSource;
import com.bea.wli.sb.sources.TextSource;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.esb.ESBMetricUtil;

/**
 * Woven into this exact class only, so subclasses of MessageProcessor keep their own behavior.
 */
@Weave(type = MatchType.ExactClass)
public class MessageProcessor {
	  
	@Trace(dispatcher = true)
	public static void processRequest (RouterContext context) throws PipelineException {			
		// The original request processing runs first, and the naming and body capture below act on
		// the context it leaves behind.
		Weaver.callOriginal();
		if(context != null){
			ESBMetricUtil.nameTransaction(context.getRouter().getName());
			if(context.getMessageContext() != null){
				// The body text is read once and reused, both for the custom parameter and for
				// rebuilding a single-use body.
				String body = context.getMessageContext().getBody().toString();
				if(context.getMessageContext().getBody() instanceof SingleUseSource){
					/**
					 * A SingleUseSource can only be consumed once, so the body is replaced
					 * with a DOM source parsed from the text that was just read, or with
					 * that text when it is not XML.
					 */
					DOMSource dom = ESBMetricUtil.getDOMSource(body);
					context.getMessageContext().setBody(dom != null ? dom : new TextSource(body));
				}
				OneApm.addCustomParameter("osb.body", body);
				OneApm.addCustomParameter("osb.head", context.getMessageContext().getHeader().toString());
			}
			// Gives the traced method a metric name such as
			// "ESB/com.bea.wli.sb.pipeline.MessageProcessor/processRequest".
			ESBMetricUtil.nameMetric(AgentBridge.getAgent().getTracedMethod(), MessageProcessor.class.getName(), "processRequest");
		}
	}

	/**
	 * Reports the pipeline exception before running the original handler.
	 */
	@Trace
	private static void systemErrorHandler(RouterContext context, PipelineException exception) throws PipelineException {	
		OneApm.noticeError(exception);
		Weaver.callOriginal();
	}
}
