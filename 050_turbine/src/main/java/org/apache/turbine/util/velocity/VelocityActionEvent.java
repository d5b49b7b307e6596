/*
 * Names monitoring transactions for Velocity action events after the submitted event button,
 * scanning request parameters for an event-submit key and naming the transaction and metric before
 * event dispatch runs.
 */
package org.apache.turbine.util.velocity;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.Iterator;
import java.util.logging.Level;

import org.apache.turbine.modules.ActionEvent;
import org.apache.turbine.util.RunData;
import org.apache.turbine.util.parser.ParameterParser;
import org.apache.velocity.context.Context;

@Weave
public abstract class VelocityActionEvent extends ActionEvent {

    @Trace(dispatcher = true)
    public void executeEvents(RunData data, Context context) throws Exception {
        try {
            String theButton = null;
            ParameterParser pp = data.getParameters();
            // Keys are matched against the parser's converted form of the prefix, not the raw
            // literal.
            String button = pp.convert("eventSubmit_");
            String key = null;
            Iterator it = pp.keySet().iterator();
            while (it.hasNext()) {
                key = (String) it.next();
                // The first key in iteration order that has the prefix and passes considerKey
                // wins; later matches are ignored.
                if (key.startsWith(button) && considerKey(key, pp)) {
                    theButton = formatString(key);
                    break;
                }
            }
            // With no matching key, nothing is renamed.
            if (theButton != null) {
                AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.CUSTOM_LOW, false, "Turbine", "action", theButton);
                AgentBridge.getAgent().getTracedMethod().setMetricName("Java", this.getClass().getName(), theButton);
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "VelocityActionEvent executeEvents record transaction exception");
        }
        // Runs whether or not naming succeeded, because every throwable above is caught and logged
        // at FINE.
        Weaver.callOriginal();
    }
}
