/*
 * Instruments the client-side proxy handler that forwards interface calls to a Dubbo invoker. The
 * constructor stores the invoker in an added field. Each invoke is a dispatcher trace: it turns
 * the transaction into a web transaction and names the traced method as an external Dubbo call,
 * built from the invoker's host and port plus the called interface and method. It then runs the
 * original invocation.
 */
package com.alibaba.dubbo.rpc.proxy;

import com.alibaba.dubbo.rpc.Invoker;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.NewField;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.lang.reflect.Method;
import java.util.logging.Level;

@Weave
public class InvokerInvocationHandler {
	
    @NewField
    private final Invoker<?> invokerObj;

    public InvokerInvocationHandler(Invoker<?> handler) {
        invokerObj = handler;
    }
	@Trace(dispatcher=true)
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		   String invokerStr=invokerObj.toString();
		   if(AgentBridge.getAgent().getLogger().isLoggable(Level.FINER)){
		     AgentBridge.getAgent().getLogger().log(Level.FINER,"DubboGetInfo "+ invokerStr, new Object[0]);
		   }
		   // This fallback stays in place when the URL is null or reading it throws.
		   String hostPort="dubbo://Unknown";
		   try{
			   if(invokerObj.getUrl()!=null){
			       hostPort="dubbo://"+invokerObj.getUrl().getHost()+":"+invokerObj.getUrl().getPort();
			       if(AgentBridge.getAgent().getLogger().isLoggable(Level.FINER)){
			         AgentBridge.getAgent().getLogger().log(Level.FINER,"DubboGetInfoOfUrl "+ hostPort, new Object[0]);
			       }
			   }
		   }
		   catch(Exception e){
		     if(AgentBridge.getAgent().getLogger().isLoggable(Level.SEVERE)){
		    	 AgentBridge.getAgent().getLogger().log(Level.SEVERE,"dubbo get hostPort failed" + ",casedBy:" +e, new Object[0]);
		     }
		   }
	       AgentBridge.getAgent().getTransaction().convertToWebTransaction();
	       String requestMethodName = hostPort + "/" + method.getDeclaringClass().getName() + "/" + method.getName();
           AgentBridge.getAgent().getTracedMethod().setMetricName(new String[]{ "ExternalDubbo/"+requestMethodName });
           // The real proxy call runs after the metric name is set, and its result or exception
           // passes through unchanged.
           return Weaver.callOriginal();
	}


}
