/*
 * Instruments the four execute overloads of an HTTP client so each request is recorded as an
 * external call. Each overload names the traced method's metric after the target host. It then
 * lets the transaction's cross-process state add outbound headers through a wrapper of the
 * request, and runs the original execute. On success it hands the response, traced method, host
 * and URI to the cross-process state. On an UnknownHostException it renames the metric to a fixed
 * unknown-host name and rethrows.
 */
package org.apache.http.client;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.httpclient40.InboundWrapper;
import com.bw.monitor.transform.httpclient40.OutboundWrapper;

import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

@Weave(type = MatchType.Interface)
public abstract class HttpClient {

	/**
	 * Metric segments shared by all four overloads, so every call on this client lands under the
	 * same external naming scheme.
	 */
	@NewField
	private static final String UNKNOWN_HOST = "UnknownHost";
	@NewField
	private static final String COMMONS_HTTP = "CommonsHttp";
	@NewField
	private static final String EXTERNAL = "External";

	/**
	 * A leaf trace records this call without nested traces beneath it.
	 */
	@Trace(leaf = true)
	public HttpResponse execute(final HttpUriRequest request) throws Exception {
		OneApm.getAgent().getTracedMethod()
				.setMetricName(EXTERNAL, request.getURI().getHost(), COMMONS_HTTP);
		// Outbound headers are processed before the original execute runs, so they are in place
		// when the request is sent.
		AgentBridge.getAgent().getTransaction().getCrossProcessState()
				.processOutboundRequestHeaders(new OutboundWrapper(request));

		HttpResponse response;
		try {
			response = Weaver.callOriginal();
		} catch (Exception e) {
			// Only unresolvable hosts replace the host segment; other exceptions keep the
			// host-based name. Every exception is rethrown unchanged, which skips inbound header
			// processing.
			if (e instanceof UnknownHostException) {
				OneApm.getAgent().getTracedMethod().setMetricName(EXTERNAL, UNKNOWN_HOST, COMMONS_HTTP);
			}
			throw e;
		}
		AgentBridge.getAgent().getTransaction().getCrossProcessState()
				.processInboundResponseHeaders(new InboundWrapper(response), AgentBridge.getAgent().getTracedMethod(), request.getURI().getHost(), request.getURI().toString(), true);

		return response;
	}

	@Trace(leaf = true)
	public HttpResponse execute(final HttpUriRequest request, final HttpContext context) throws Exception {
		OneApm.getAgent().getTracedMethod()
				.setMetricName(EXTERNAL, request.getURI().getHost(), COMMONS_HTTP);
		AgentBridge.getAgent().getTransaction().getCrossProcessState()
				.processOutboundRequestHeaders(new OutboundWrapper(request));

		HttpResponse response;
		try {
			response = Weaver.callOriginal();
		} catch (Exception e) {
			if (e instanceof UnknownHostException) {
				OneApm.getAgent().getTracedMethod().setMetricName(EXTERNAL, UNKNOWN_HOST, COMMONS_HTTP);
			}
			throw e;
		}
		AgentBridge.getAgent().getTransaction().getCrossProcessState()
				.processInboundResponseHeaders(new InboundWrapper(response), AgentBridge.getAgent().getTracedMethod(), request.getURI().getHost(), request.getURI().toString(), true);

		return response;
	}

	@Trace(leaf = true)
	public HttpResponse execute(final HttpHost target, final HttpRequest request) throws Exception {
		OneApm.getAgent().getTracedMethod()
				.setMetricName(EXTERNAL, target.getHostName(), COMMONS_HTTP);
		AgentBridge.getAgent().getTransaction().getCrossProcessState()
				.processOutboundRequestHeaders(new OutboundWrapper(request));

		HttpResponse response;
		try {
			response = Weaver.callOriginal();
		} catch (Exception e) {
			if (e instanceof UnknownHostException) {
				OneApm.getAgent().getTracedMethod().setMetricName(EXTERNAL, UNKNOWN_HOST, COMMONS_HTTP);
			}
			throw e;
		}

		AgentBridge.getAgent().getTransaction().getCrossProcessState()
				.processInboundResponseHeaders(new InboundWrapper(response), AgentBridge.getAgent().getTracedMethod(), target.getHostName(), request.getRequestLine().getUri(), true);

		return response;

	}

	@Trace(leaf = true)
	public HttpResponse execute(final HttpHost target, final HttpRequest request, final HttpContext context) throws Exception {
		// Same steps as the target-and-request overload; the extra context is only passed on
		// through the original call.
		OneApm.getAgent().getTracedMethod()
				.setMetricName(EXTERNAL, target.getHostName(), COMMONS_HTTP);
		AgentBridge.getAgent().getTransaction().getCrossProcessState()
				.processOutboundRequestHeaders(new OutboundWrapper(request));

		HttpResponse response;
		try {
			response = Weaver.callOriginal();
		} catch (Exception e) {
			if (e instanceof UnknownHostException) {
				OneApm.getAgent().getTracedMethod().setMetricName(EXTERNAL, UNKNOWN_HOST, COMMONS_HTTP);
			}
			throw e;
		}

		AgentBridge.getAgent().getTransaction().getCrossProcessState()
				.processInboundResponseHeaders(new InboundWrapper(response), AgentBridge.getAgent().getTracedMethod(), target.getHostName(), request.getRequestLine().getUri(), true);

		return response;
	}
}
