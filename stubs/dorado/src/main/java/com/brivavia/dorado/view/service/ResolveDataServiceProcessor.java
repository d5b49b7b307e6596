/* Stand-in for Dorado's ResolveDataServiceProcessor: hands submitted data to a data resolver, named by the request's "dataResolver". */
package com.brivavia.dorado.view.service;

import com.brivavia.dorado.data.JsonUtils;
import com.brivavia.dorado.web.DoradoContext;

import java.io.Writer;

import org.codehaus.jackson.node.ObjectNode;

public class ResolveDataServiceProcessor extends ServiceProcessor {
    @Override
    protected void doExecute(Writer writeBuffer, ObjectNode parameter, DoradoContext context) throws Exception {
        call(writeBuffer, context, JsonUtils.getString(parameter, "dataResolver"), parameter);
    }
}
