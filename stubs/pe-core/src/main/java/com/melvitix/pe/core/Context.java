/* Stand-in for PE's Context: the named data of one transaction, e.g. "_TransactionId". */
package com.melvitix.pe.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Context implements Serializable {
	private final HashMap<String, Object> dataMap = new HashMap<String, Object>();

	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public Object getData(String name) {
		return dataMap.get(name);
	}

	public void setData(String name, Object value) {
		dataMap.put(name, value);
	}
}
