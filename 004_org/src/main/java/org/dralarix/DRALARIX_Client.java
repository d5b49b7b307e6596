/*
 * Weaves cross-process tracing into a DRALARIX client. useService or setProxy records the target
 * host in an added field, and useService also records the URL. __post appends the agent's request
 * metadata as a URL-encoded __blueware parameter to bodies that name a function. __parseHeader
 * hands the response's app-data header to the agent along with the recorded host and URL, then
 * clears both fields. Response processing therefore needs a host to have been recorded by one of
 * the first two hooks.
 */
package org.dralarix;

import bw.monitor.transform.dralarix.InboundWrapper;
import bw.monitor.transform.dralarix.DralarixUtil;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Woven into the DRALARIX client; every hook catches its own errors and then always calls the
 * original method.
 */
@Weave
public class DRALARIX_Client {

	/**
	 * A non-null host is what lets __parseHeader process a response; it is passed as the remote
	 * host.
	 */
	@NewField
	private String _bw_host;
	/**
	 * Passed with the host to response processing and cleared together with it.
	 */
	@NewField
	private String _bw_url;

	public final boolean useService(String serverURL, String username, String password) {
		try {
			_bw_url = serverURL;
			URL url = null;
			try {
				// A malformed URL leaves url null, so the protocol check below throws and the
				// outer catch logs it; _bw_url is already set but _bw_host keeps its previous
				// value.
				url = new URL(serverURL);
			} catch (MalformedURLException e) {

			}
			if (url.getProtocol().equals(DralarixUtil.HTTP) || url.getProtocol().equals(DralarixUtil.HTTPS)) {
				_bw_host = url.getHost();
			}

		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, e, "DRALARIX_Client get host exception");
		}
		return (Boolean) Weaver.callOriginal();
	}

	private final void setProxy(String host, int port, String userinfo) {
		try {
			// A proxy overwrites any host taken from the service URL, so the proxy host is what
			// response processing receives.
			_bw_host = host;
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, e, "DRALARIX_Client get host by proxy exception");
		}
		Weaver.callOriginal();
	}

	// 请求发送之前调用，无异常
	private final HashMap __post(String requestBody) throws IOException, DRALARIX_Error {
		try {
			if (requestBody != null) {
				// This is a plain substring search, so any occurrence of dralarix_func in the body
				// marks it as a function call.
				int funcIndex = requestBody.indexOf(DralarixUtil.DRALARIX_FUNC);
				if (funcIndex != -1) {
					AgentBridge.getAgent().getTransaction().convertToWebTransaction();
					String message = AgentBridge.getAgent().getTransaction().getCrossProcessState()
							.getRequestMetadata();
					if (AgentBridge.getAgent().getLogger().isLoggable(Level.FINEST)) {
						AgentBridge.getAgent().getLogger()
								.log(Level.FINEST, "DRALARIX_Client send agent header message: " + message);
					}
					if (message != null) {
						// 编码
						message = URLEncoder.encode(message, DralarixUtil.URLENCODE_CHARSET);
						StringBuffer sb = new StringBuffer(requestBody);
						sb.append("&").append(DralarixUtil.BLUEWARE_PARAM).append("=").append(message);
						requestBody = sb.toString();
					}
				}
			}

		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, e, "DRALARIX_Client insert agent header exception");
		}
		return (HashMap) Weaver.callOriginal();
	}

	// 返回时调用，无异常
	@Trace
	private final void __parseHeader(HashMap responseHeader) throws DRALARIX_Error {
		try {
			if (responseHeader != null) {
				if (_bw_host != null) {
					// This check uses the exact lowercase key, while InboundWrapper lowercases
					// every key it looks up.
					Object appdata = responseHeader.get(DralarixUtil.X_BLUEWARE_APP_DATA);
					if(appdata != null){
						AgentBridge.getAgent().getTransaction().getCrossProcessState()
								.processInboundResponseHeaders(new InboundWrapper(responseHeader),
										AgentBridge.getAgent().getTracedMethod(), _bw_host, _bw_url, true);
						// After clearing, later responses are skipped until useService or setProxy
						// records a host again.
						_bw_host = null;
						_bw_url = null;
					}
				}
			}
		} catch (Throwable e) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, e, "DRALARIX_Client get server appData exception");

		}
		Weaver.callOriginal();
	}

}
