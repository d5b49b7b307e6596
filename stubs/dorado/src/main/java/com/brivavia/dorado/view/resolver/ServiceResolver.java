/* Stand-in for Dorado's AJAX service resolver: reads the posted JSON request and hands it to the
   processor of its "action". */
package com.brivavia.dorado.view.resolver;

import com.brivavia.dorado.data.JsonUtils;
import com.brivavia.dorado.view.service.LoadDataServiceProcessor;
import com.brivavia.dorado.view.service.LoadDataTypeServiceProcessor;
import com.brivavia.dorado.view.service.RemoteServiceProcessor;
import com.brivavia.dorado.view.service.ResolveDataServiceProcessor;
import com.brivavia.dorado.view.service.ServiceProcessor;
import com.brivavia.dorado.web.DoradoContext;
import com.brivavia.dorado.web.resolver.AbstractTextualResolver;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class ServiceResolver extends AbstractTextualResolver {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Map<String, ServiceProcessor> processors = new HashMap<String, ServiceProcessor>();
    private final DoradoContext context;

    public ServiceResolver(DoradoContext context) {
        this.context = context;
        processors.put("load-data", new LoadDataServiceProcessor());
        processors.put("load-datatype", new LoadDataTypeServiceProcessor());
        processors.put("resolve-data", new ResolveDataServiceProcessor());
        processors.put("remote-service", new RemoteServiceProcessor());
    }

    @Override
    protected void writeText(HttpServletRequest request, Writer writer) throws Exception {
        ObjectNode parameter = (ObjectNode) MAPPER.readTree(request.getReader());
        String action = JsonUtils.getString(parameter, "action");
        ServiceProcessor processor = processors.get(action);
        if (processor == null) {
            throw new IllegalArgumentException("no such action: " + action);
        }
        processor.execute(writer, parameter, context);
    }
}
