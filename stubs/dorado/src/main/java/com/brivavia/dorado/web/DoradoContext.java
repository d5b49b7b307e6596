/* Stand-in for Dorado's DoradoContext: the named data providers, data types, resolvers and services a
   request may call. */
package com.brivavia.dorado.web;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class DoradoContext {
    /** Answers a call with the request's parameter. */
    public interface Target {
        Object call(JsonNode parameter) throws Exception;
    }

    private final Map<String, Target> targets = new HashMap<String, Target>();

    public void register(String name, Target target) {
        targets.put(name, target);
    }

    public Target getTarget(String name) {
        Target target = targets.get(name);
        if (target == null) {
            throw new IllegalArgumentException("no such target: " + name);
        }
        return target;
    }
}
