/* Stand-in for DRALARIX's DRALARIX_Server: answers a posted function call with the result of the
   added object's public method of that name, called with the arguments' text. */
package org.dralarix;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DRALARIX_Server {
	private final Map<String, Object[]> functions = new HashMap<String, Object[]>();

	/** Publishes the object's public methods under their names. */
	public void add(Object obj) {
		for (Method method : obj.getClass().getMethods()) {
			if (method.getDeclaringClass() != Object.class) {
				method.setAccessible(true);
				functions.put(method.getName(), new Object[] { obj, method });
			}
		}
	}

	public void start(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain; charset=UTF-8");
		Object[] function = functions.get(request.getParameter("dralarix_func"));
		String[] args = request.getParameterValues("dralarix_args");
		try {
			if (function == null) {
				throw new NoSuchMethodException(request.getParameter("dralarix_func"));
			}
			Object result = ((Method) function[1]).invoke(function[0], (Object[]) args);
			response.getWriter().print(result);
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("X-Dralarix-Error", String.valueOf(cause));
		}
	}
}
