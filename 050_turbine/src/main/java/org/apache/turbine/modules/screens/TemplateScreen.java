/*
 * Labels monitoring transactions for Turbine template screens by intercepting doBuildTemplate in
 * subclasses, naming the transaction and metric after the runtime screen class.
 */
package org.apache.turbine.modules.screens;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.logging.Level;

import org.apache.turbine.util.RunData;

@Weave(type = MatchType.BaseClass)
public abstract class TemplateScreen {

    @Trace(dispatcher = true)
    protected void doBuildTemplate(RunData data) throws Exception {
        try {
            // getClass() yields the concrete subclass, so each screen is named separately, at low
            // custom priority.
            AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.CUSTOM_LOW, false, "Turbine", "screen", this.getClass().getSimpleName());
            AgentBridge.getAgent().getTracedMethod().setMetricName("Java", this.getClass().getName(), "doBuildTemplate");
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "TemplateScreen doBuildTemplate exception");
        }
        // Reached even when naming throws, since the catch only logs.
        Weaver.callOriginal();
    }
}
