/* Stand-in for the ecpcore frame's JsonUtil: reads and writes requests and answers as JSON with Jackson. */
package com.ai.frame.util;

import com.ai.frame.bean.InputObject;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** @return the request {"service":..,"method":..,"params":{..}}, or null when the text is no such JSON. */
	public static InputObject json2InputObject(String json) {
		try {
			return MAPPER.readValue(json, InputObject.class);
		} catch (Exception e) {
			return null;
		}
	}

	public static String object2Json(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
