/* Stand-in for Dorado's service processors' base: runs one AJAX action; its answer is JSON. */
package com.brivavia.dorado.view.service;

import com.brivavia.dorado.web.DoradoContext;

import java.io.Writer;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public abstract class ServiceProcessor {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public void execute(Writer writer, ObjectNode parameter, DoradoContext context) throws Exception {
        doExecute(writer, parameter, context);
    }

    protected abstract void doExecute(Writer writer, ObjectNode parameter, DoradoContext context) throws Exception;

    /** Writes the JSON of what the target answers for the request's "parameter". */
    protected static void call(Writer writer, DoradoContext context, String target, ObjectNode parameter) throws Exception {
        writer.write(MAPPER.writeValueAsString(context.getTarget(target).call(parameter.get("parameter"))));
    }
}
