/* Stand-in for the ecpcore frame's InputObject: a request to run a service's method with parameters. */
package com.ai.frame.bean;

import java.util.Map;

public class InputObject {
	private String service;
	private String method;
	private Map<String, String> params;

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
