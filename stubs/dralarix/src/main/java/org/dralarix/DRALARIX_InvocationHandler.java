/* Stand-in for DRALARIX's DRALARIX_InvocationHandler: a proxy's calls go to the client as remote calls. */
package org.dralarix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class DRALARIX_InvocationHandler implements InvocationHandler {
	private final DRALARIX_Client client;

	DRALARIX_InvocationHandler(DRALARIX_Client client) {
		this.client = client;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		return client.invoke(method.getName(), args);
	}
}
