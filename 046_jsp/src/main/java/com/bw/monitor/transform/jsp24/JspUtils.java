package com.bw.monitor.transform.jsp24;

import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.bridge.TransactionNamePriority;

public class JspUtils {

    private static final String JSP_CATEGORY = "JSP";

    /**
     * Names the transaction and the page's traced method after the page class, e.g.
     * "JSP/org.apache.jsp.index_jsp". The page that finishes last names the transaction, so a page
     * wins over the pages it includes or forwards to; a framework's name wins over every page.
     */
    public static void setTransactionName(Class<?> pageClass, TracedMethod tracedMethod) {
        String pageName = pageClass.getName();
        // The low priority keeps a framework's name in front of any page name.
        AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.FRAMEWORK_LOW, true, JSP_CATEGORY, pageName);
        // The traced method gets the same category and name, e.g. JSP/org.apache.jsp.index_jsp.
        tracedMethod.setMetricName(JSP_CATEGORY, pageName);
    }
}
