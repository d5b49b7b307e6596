/*
 * Names and classifies the server transaction for an incoming TCP call before the real invocation
 * runs. invoke removes the per-argument suffixes from the method name and joins the result to
 * getObjectClassName. It then either names the transaction under "EJB" and feeds it metadata read
 * from the arguments, or ignores the transaction. The original invoke runs afterwards even if this
 * setup fails.
 */
package com.talvazo.ejb.spark.tcp.server;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.Transaction;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public abstract class SparkTcpSkeleton {
    public abstract String getObjectClassName();

    @Trace(dispatcher = true)
    public Object invoke(Object target, String methodName, Object[] args) throws Throwable {

        try {

            String actualClassname = getObjectClassName();

            String requestMetadata = AgentBridge.privateApi.getBesTcpRequestMetadata(args);

            String actualMethodName = methodName;

            // Each argument adds one "_" suffix, so the loop cuts once at the last "_" per
            // argument. With two arguments, "find__" becomes "find_" and then "find". If the name
            // has too few "_", substring throws, and the catch leaves the transaction unnamed.
            if (args != null && args.length > 0) {
                // beSpark的methodname按参数个数增加了"_"后缀，需要逐个减掉
                for (int i = 0; i < args.length; i++) {
                    actualMethodName = actualMethodName.substring(0, actualMethodName.lastIndexOf("_"));
                }
            }

            Transaction tx = AgentBridge.getAgent().getTransaction();
            // A null class name or an ignoreEjb match drops the transaction. Otherwise it is named
            // "Class/method" at CUSTOM_HIGH priority and turned into a web transaction.
            if (actualClassname != null && !AgentBridge.privateApi.ignoreEjb(actualClassname, actualMethodName)) {
                actualClassname = actualClassname + "/" + actualMethodName;

                tx.setTransactionName(TransactionNamePriority.CUSTOM_HIGH, false, "EJB", new String[]{actualClassname});
                tx.convertToWebTransaction();

                if (requestMetadata != null) {
                    tx.getCrossProcessState().processRequestMetadata(requestMetadata);
                }

            } else {
                tx.ignore();
            }

        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "com.talvazo.ejb.spark.tcp.server.SparkTcpSkeleton invoke exception", new Object[0]);
        }

        return Weaver.callOriginal();
    }
}
