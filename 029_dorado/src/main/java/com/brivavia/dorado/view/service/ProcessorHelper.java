/*
 * Builds the last metric-name segment from an action and a service name and sets it on the traced
 * method, so every woven processor shares one fallback rule.
 */
package com.brivavia.dorado.view.service;

import com.blueware.monitor.bridge.TracedMethod;

public class ProcessorHelper {
    private static final String DEFAULT_PROCESS = "doExecute";
    private static final String SIGN = "/";

    public static void recordMetric(TracedMethod tracedMethod, String currentClassName, String action, String service) {
        String metricSegmentName;
        // Both set gives "action/service"; one set gives that value; neither gives "doExecute".
        if (action != null) {
            if (service != null)
                metricSegmentName = action +  SIGN + service;
            else
                metricSegmentName = action;
        } else {
            if (service != null)
                metricSegmentName = service;
            else
                metricSegmentName = DEFAULT_PROCESS;
        }
        tracedMethod.setMetricName("Dorado", currentClassName, metricSegmentName);
    }
}
