/*
 * Renames the traced doExecute after the request's action and data provider, then runs the
 * original body. The agent merges this method into the matching class; ProcessorHelper builds the
 * name and Weaver.callOriginal hands control back.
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
 *  组件：发布数据查询类(即数据的输出)
 *  功能：耗时监控，监控点为doExecute方法
 *  备注：OneAPM monitor method full name: com.brivavia.dorado.view.service.LoadDataServiceProcessor.doExecute
 */
@Weave
public class LoadDataServiceProcessor {
    @Trace
    protected void doExecute(Writer writeBuffer, ObjectNode parameter, DoradoContext context) throws Exception {
        try {
            String action = JsonUtils.getString(parameter, "action");
            // 获取数据提供者名称
            String providerName = JsonUtils.getString(parameter, "dataProvider");

            // 按动作和数据提供者名称命名指标
            TracedMethod tracedMethod = AgentBridge.getAgent().getTracedMethod();
            // With action "load" and provider "ds1" the segment is "load/ds1"; a null value drops
            // its part.
            ProcessorHelper.recordMetric(tracedMethod, this.getClass().getName(),action,providerName);

        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINE, "Dorado7.2.3 LoadDataServiceProcessor doExecute trace exception",new Object[]{e.getMessage()});
        }
        // Kept outside the try so a naming failure never skips the original, whose own exceptions
        // still reach the caller.
        Weaver.callOriginal();
    }
}
