/* Stand-in for Dorado's LoadDataTypeServiceProcessor: loads a data type's description, named by the request's "dataType". */
package com.brivavia.dorado.view.service;

import com.brivavia.dorado.data.JsonUtils;
import com.brivavia.dorado.web.DoradoContext;

import java.io.Writer;

import org.codehaus.jackson.node.ObjectNode;

public class LoadDataTypeServiceProcessor extends ServiceProcessor {
    @Override
    protected void doExecute(Writer writeBuffer, ObjectNode parameter, DoradoContext context) throws Exception {
        call(writeBuffer, context, JsonUtils.getString(parameter, "dataType"), parameter);
    }
}
