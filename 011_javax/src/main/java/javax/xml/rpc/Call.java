/*
 * Instruments every implementation of the JAX-RPC Call interface. Both invoke overloads are
 * traced, log the target endpoint at FINEST and name the current traced method as an external
 * XML-RPC call. They then pass control to the implementation's own invoke through
 * Weaver.callOriginal and return its result.
 */
package javax.xml.rpc;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.xml.namespace.QName;

@Weave(type = MatchType.Interface)
public abstract class Call
{
  @Trace
  public Object invoke(Object[] params)
    throws RemoteException
  {
    String endpoint = getTargetEndpointAddress();
    AgentBridge.getAgent().getLogger().log(Level.FINEST, "javax.xml.rpc call invoke(Object[] var1): " + endpoint, new Object[] { });

    // The endpoint is read before the real call runs and becomes the host of the metric.
    recordMetric(AgentBridge.getAgent().getTracedMethod(), endpoint, "invoke");
    return Weaver.callOriginal();
  }

  @Trace
  public Object invoke(QName operationName, Object[] params)
    throws RemoteException
  {
    String endpoint = getTargetEndpointAddress();
    AgentBridge.getAgent().getLogger().log(Level.FINEST, "javax.xml.rpc call invoke(QName var1, Object[] var2): " + endpoint, new Object[] { });

    recordMetric(AgentBridge.getAgent().getTracedMethod(), endpoint, "invoke");
    return Weaver.callOriginal();
  }

  public void recordMetric(TracedMethod tracedMethod, String host, String functionName)
  {
    // Naming runs inside a try block so that a failure here never stops the remote call.
    try {
      String metricPattern = "ExternalXmlRpc/{0}/{1}";

      // getClass() gives the concrete implementing class, so each Call implementation gets its own
      // metric. For example, class a.CallImpl with function invoke gives
      // ExternalXmlRpc/a.CallImpl/invoke.
      String className = getClass().getName();
      String metricName = MessageFormat.format(metricPattern, new Object[] { className, functionName });

      tracedMethod.setMetricNameFormatInfo(metricName, metricName, host);
    } catch (Throwable e) {
      // Any failure is logged at FINER and swallowed.
      AgentBridge.getAgent().getLogger().log(Level.FINER, e, "javax.xml.rpc.Call invoke exception", new Object[0]);
    }
  }

  public abstract String getTargetEndpointAddress();
}
