/*
 * Instruments the decoding of incoming Dubbo messages. After the original decode runs, a decoded
 * RPC invocation makes the current transaction a web transaction named after its service path and
 * method. Any caller metadata in its attachments is passed to cross-process tracking. A message
 * that is not an invocation, or an invocation without attachments, causes the transaction to be
 * ignored. received is traced as a dispatcher.
 */
package com.alibaba.dubbo.remoting.transport;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.Map;
import java.util.logging.Level;

@Weave
public class DecodeHandler {
	@Trace(dispatcher=true)
	public void received(Channel channel, Object message) throws RemotingException {
		Weaver.callOriginal();
	}
	  
	private void decode(Object message) {
	    // The original body runs first, so the invocation's method name and attachments are
	    // decoded before they are read below.
	    Weaver.callOriginal();
  	    try {
  	    	if (message instanceof DecodeableRpcInvocation) {
        		DecodeableRpcInvocation invocation = (DecodeableRpcInvocation) message;
        		Map<String, String> attachments = invocation.getAttachments();
        		if (attachments != null) {
        			String path = attachments.get("path");
                    // For example, path "com.foo.DemoService" and method "sayHello" give
                    // "com.foo.DemoService/sayHello". If there is no "path" attachment, the name
                    // starts with "null/".
                    String requestMethodName = path + "/" + invocation.getMethodName();

        			OneApm.getAgent().getLogger().log(Level.FINE, "DecodeHandler setup the requestMethodName: {0}", new Object[] {requestMethodName});
        			AgentBridge.getAgent().getTransaction().convertToWebTransaction();
        	        // CUSTOM_HIGH priority under the "Dubbo" category.
        	        AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.CUSTOM_HIGH,
        	                        false, "Dubbo", new String[] { requestMethodName });

            		// This is the same key RpcInvocationHelper writes on the calling side.
            		String requestMetadata = attachments.get("DubboRequestMetadata");
            		if (requestMetadata != null) {
            			OneApm.getAgent().getLogger().log(Level.FINE, "DecodeHandler setup the requestMetadata: {0}", new Object[] {requestMetadata});
            			AgentBridge.getAgent().getTransaction().getCrossProcessState().processRequestMetadata(requestMetadata);
            		}
               } else {
       			   AgentBridge.getAgent().getTransaction().ignore();
        	   }
             } else {
    			   AgentBridge.getAgent().getTransaction().ignore();
     	     }
	   } catch (Throwable e) {
		   // Any failure is logged at FINER and swallowed, so the instrumentation cannot disturb
		   // message handling.
		   AgentBridge.getAgent().getLogger().log(Level.FINER, e, "DecodeHandler decode exception", new Object[0]);
       }
	}
}
