/*
 * Renames the traced doExecute after the request's action alone, then runs the original body that
 * the agent merged this method into.
 */
package com.brivavia.dorado.view.service;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.brivavia.dorado.data.JsonUtils;
import com.brivavia.dorado.web.DoradoContext;

import java.io.Writer;
import java.util.logging.Level;

import org.codehaus.jackson.node.ObjectNode;

/**
 *  项目：Dorado 7.2.3
 *  组件：加载数据类型类
 *  功能：耗时监控，监控点为doExecute方法
 *  备注：OneAPM monitor method full name: com.brivavia.dorado.view.service.LoadDataTypeServiceProcessor.doExecute
 */
@Weave
public class LoadDataTypeServiceProcessor {
    @Trace
    protected void doExecute(Writer writeBuffer, ObjectNode parameter, DoradoContext context) throws Exception {
        try {
            String action = JsonUtils.getString(parameter, "action");

            // 按动作名称命名指标
            TracedMethod tracedMethod = AgentBridge.getAgent().getTracedMethod();
            // There is no second part here, so the segment is the action, or "doExecute" when the
            // action is null; the runtime class name fills the middle.
            ProcessorHelper.recordMetric(tracedMethod, this.getClass().getName(), action, null);
        } catch (Throwable e) {
            // Any failure while naming is logged at FINE and swallowed, so it cannot break the
            // request.
            OneApm.getAgent().getLogger().log(Level.FINE, "Dorado7.2.3 LoadDataTypeServiceProcessor doExecute trace exception", new Object[]{e.getMessage()});
        }

        Weaver.callOriginal();
    }
}
