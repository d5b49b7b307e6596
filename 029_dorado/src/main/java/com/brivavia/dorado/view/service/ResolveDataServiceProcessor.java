/*
 * Renames the traced doExecute after the request's action and data resolver, then runs the
 * original body. The agent merges this method into the matching class; ProcessorHelper supplies
 * the name and logging absorbs any naming error.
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
 *  组件：数据操作类(即数据的输入)
 *  功能：耗时监控，监控点为doExecute方法
 *  备注：OneAPM monitor method full name: com.brivavia.dorado.view.service.ResolveDataServiceProcessor.doExecute
 */
@Weave
public class ResolveDataServiceProcessor {
    @Trace
    protected void doExecute(Writer writeBuffer, ObjectNode parameter, DoradoContext context) throws Exception {
        try {
            String action = JsonUtils.getString(parameter, "action");
            // 获取数据处理器名称
            String resolverName = JsonUtils.getString(parameter, "dataResolver");

            // 按动作和数据处理器名称命名指标
            TracedMethod tracedMethod = AgentBridge.getAgent().getTracedMethod();
            // The resolver name comes second, so action "save" with resolver "r1" gives "save/r1";
            // a null action leaves just "r1".
            ProcessorHelper.recordMetric(tracedMethod, this.getClass().getName(), action, resolverName);
        } catch (Throwable e) {
            // Catching Throwable keeps agent errors from reaching the request; only the message is
            // logged, at FINE.
            OneApm.getAgent().getLogger().log(Level.FINE, "Dorado7.2.3 ResolveDataServiceProcessor doExecute trace exception", new Object[]{e.getMessage()});
        }
        Weaver.callOriginal();
    }
}
