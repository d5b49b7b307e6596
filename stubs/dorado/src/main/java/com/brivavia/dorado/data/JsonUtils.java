/* Stand-in for Dorado's JsonUtils: reads values of Jackson JSON objects. */
package com.brivavia.dorado.data;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class JsonUtils {
    /** @return the text of the key's value, or null when the key is absent or null. */
    public static String getString(ObjectNode node, String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? null : value.asText();
    }
}
