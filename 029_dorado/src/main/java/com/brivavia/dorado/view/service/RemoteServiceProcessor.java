/*
 * Renames the traced doExecute after the request's action and remote service, then runs the
 * original body. Naming is wrapped so that a failure there is logged, not thrown, and
 * Weaver.callOriginal always follows.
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
 *  组件：远程服务功能类
 *  功能：耗时监控，监控点为doExecute方法
 *  备注：OneAPM monitor method full name: com.brivavia.dorado.view.service.RemoteServiceProcessor.doExecute
 */
@Weave
public class RemoteServiceProcessor {
    @Trace
    protected void doExecute(Writer writeBuffer, ObjectNode parameter, DoradoContext context) throws Exception {
        try {
            String action = JsonUtils.getString(parameter, "action");
            // 获取远程服务名称
            String serviceName = JsonUtils.getString(parameter, "service");

            // 按动作和远程服务名称命名指标
            TracedMethod tracedMethod = AgentBridge.getAgent().getTracedMethod();
            // Action "call" with service "svc" yields segment "call/svc"; if only one is present
            // it yields that one, and if neither is present it yields "doExecute".
            ProcessorHelper.recordMetric(tracedMethod, this.getClass().getName(), action, serviceName);

        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINE, "Dorado7.2.3 RemoteServiceProcessor doExecute trace exception", new Object[]{e.getMessage()});
        }

        // Runs the class's own doExecute after naming, so the metric covers the real work; its
        // exceptions propagate unchanged.
        Weaver.callOriginal();
    }
}
