/* Stand-in for ecpcore's ControlServiceImpl: runs the method named by a JSON request on the service
   class it names, with the request's parameters, and answers in JSON. */
package com.ai.ecpcore.control;

import com.ai.frame.bean.InputObject;
import com.ai.frame.util.JsonUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ControlServiceImpl {

	/** @return {"code":"0","result":..} or {"code":"-1","message":..}. */
	public String execute(String jsonString) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		try {
			InputObject input = JsonUtil.json2InputObject(jsonString);
			if (input == null) {
				throw new IllegalArgumentException("not a request: " + jsonString);
			}
			Class<?> service = Class.forName(input.getService(), true, Thread.currentThread().getContextClassLoader());
			Object result = service.getMethod(input.getMethod(), Map.class).invoke(service.newInstance(), input.getParams());
			answer.put("code", "0");
			answer.put("result", result);
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			answer.put("code", "-1");
			answer.put("message", String.valueOf(cause));
		}
		return JsonUtil.object2Json(answer);
	}
}
