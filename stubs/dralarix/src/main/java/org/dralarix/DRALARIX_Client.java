/* Stand-in for DRALARIX's DRALARIX_Client: posts a function call with its arguments as form parameters
   to the service URL and returns the answer's text. */
package org.dralarix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DRALARIX_Client {
	private URL url;
	private String auth;
	private java.net.Proxy proxy = java.net.Proxy.NO_PROXY;
	private String proxyAuth;

	public final boolean useService(String serverURL, String username, String password) {
		try {
			url = new URL(serverURL);
		} catch (IOException e) {
			return false;
		}
		auth = username == null ? null : basic(username + ":" + password);
		return true;
	}

	/** @return a proxy of the interface whose calls are remote calls of the same name. */
	public final Object useService(Class type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new DRALARIX_InvocationHandler(this));
	}

	public final void setProxy(String host, int port) {
		setProxy(host, port, null);
	}

	private final void setProxy(String host, int port, String userinfo) {
		proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
		proxyAuth = userinfo == null ? null : basic(userinfo);
	}

	/** Calls the function with the arguments' text; returns the answer's text. */
	public final Object invoke(String function, Object[] args) throws IOException, DRALARIX_Error {
		StringBuilder body = new StringBuilder("dralarix_func=").append(URLEncoder.encode(function, "UTF-8"));
		for (int i = 0; args != null && i < args.length; i++) {
			body.append("&dralarix_args=").append(URLEncoder.encode(String.valueOf(args[i]), "UTF-8"));
		}
		return __post(body.toString()).get("result");
	}

	private final HashMap __post(String requestBody) throws IOException, DRALARIX_Error {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (auth != null) {
			connection.setRequestProperty("Authorization", auth);
		}
		if (proxyAuth != null) {
			connection.setRequestProperty("Proxy-Authorization", proxyAuth);
		}
		OutputStream out = connection.getOutputStream();
		out.write(requestBody.getBytes("UTF-8"));
		out.close();
		connection.getResponseCode();
		HashMap responseHeader = new HashMap();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				responseHeader.put(header.getKey().toLowerCase(), header.getValue());
			}
		}
		__parseHeader(responseHeader);
		HashMap result = new HashMap();
		result.put("result", read(connection.getInputStream()));
		return result;
	}

	/** Throws the error the server reported in its answer's header. */
	private final void __parseHeader(HashMap responseHeader) throws DRALARIX_Error {
		List<String> error = (List<String>) responseHeader.get("x-dralarix-error");
		if (error != null) {
			throw new DRALARIX_Error(error.get(0));
		}
	}

	private static String basic(String userinfo) {
		return "Basic " + Base64.getEncoder().encodeToString(userinfo.getBytes());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			text.write(buffer, 0, n);
		}
		return text.toString("UTF-8");
	}
}
