/* Stand-in for Dorado's LoadDataServiceProcessor: loads a data provider's data, named by the request's "dataProvider". */
package com.brivavia.dorado.view.service;

import com.brivavia.dorado.data.JsonUtils;
import com.brivavia.dorado.web.DoradoContext;

import java.io.Writer;

import org.codehaus.jackson.node.ObjectNode;

public class LoadDataServiceProcessor extends ServiceProcessor {
    @Override
    protected void doExecute(Writer writeBuffer, ObjectNode parameter, DoradoContext context) throws Exception {
        call(writeBuffer, context, JsonUtils.getString(parameter, "dataProvider"), parameter);
    }
}
