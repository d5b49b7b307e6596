/*
 * Gives every resolver's execute call a metric named by its concrete class, then runs the original
 * body. Weaving by base class applies this to subclasses, so this.getClass() is the subclass at
 * run time.
 */
package com.brivavia.dorado.web.resolver;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  项目：Dorado 7.2.3
 *  组件：用于输出回显页面的数据文本类(即页面代码)
 *  功能：耗时监控，监控点为execute方法
 *  备注：OneAPM monitor method full name: com.brivavia.dorado.web.resolver.AbstractTextualResolver.execute
 */
@Weave(type = MatchType.BaseClass)
public abstract class AbstractTextualResolver {
    @Trace
    public void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // 按实际解析器类名命名指标
            TracedMethod tracedMethod = AgentBridge.getAgent().getTracedMethod();
            // The segment is fixed to "execute"; the class name alone tells resolvers apart,
            // unlike the service processors' action-based segments.
            tracedMethod.setMetricName("Dorado", this.getClass().getName(), "execute");
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINE, "Dorado7.2.3 AbstractTextualResolver execute trace exception", new Object[]{e.getMessage()});
        }
        // Reached even when naming fails, because the try absorbs any Throwable.
        Weaver.callOriginal();
    }
}
