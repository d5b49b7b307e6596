/* Stand-in for Dorado's RemoteServiceProcessor: calls a remote service, named by the request's "service". */
package com.brivavia.dorado.view.service;

import com.brivavia.dorado.data.JsonUtils;
import com.brivavia.dorado.web.DoradoContext;

import java.io.Writer;

import org.codehaus.jackson.node.ObjectNode;

public class RemoteServiceProcessor extends ServiceProcessor {
    @Override
    protected void doExecute(Writer writeBuffer, ObjectNode parameter, DoradoContext context) throws Exception {
        call(writeBuffer, context, JsonUtils.getString(parameter, "service"), parameter);
    }
}
