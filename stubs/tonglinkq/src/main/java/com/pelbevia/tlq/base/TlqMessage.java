/* Stand-in for TongLinkQ's TlqMessage: a message's string properties. */
package com.pelbevia.tlq.base;

import java.util.HashMap;
import java.util.Map;

public class TlqMessage {
    private final Map<String, String> properties = new HashMap<String, String>();

    public synchronized void setStringProperty(String name, String value) {
        properties.put(name, value);
    }

    /** Returns null when the message has no such property. */
    public synchronized String getStringProperty(String name) {
        return properties.get(name);
    }

    synchronized Map<String, String> copyProperties() {
        return new HashMap<String, String>(properties);
    }

    synchronized void setProperties(Map<String, String> received) {
        properties.clear();
        properties.putAll(received);
    }
}
