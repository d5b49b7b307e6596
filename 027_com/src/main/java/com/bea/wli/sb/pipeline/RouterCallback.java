/*
 * Traces the outbound routing callbacks. The response callback only runs the woven original under
 * a trace, while the error callback first reports the error message to the agent.
 */
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.transports.OutboundTransportMessageContext;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;

@Weave(type = MatchType.ExactClass)
public class RouterCallback {
	@Trace
	public void onReceiveResponse(OutboundTransportMessageContext ctx) {
		Weaver.callOriginal();
	}

	@Trace
	public void onError(OutboundTransportMessageContext ctx, String errorCode, String errorMessage) {
		OneApm.noticeError(errorMessage);
		Weaver.callOriginal();
	}

}
