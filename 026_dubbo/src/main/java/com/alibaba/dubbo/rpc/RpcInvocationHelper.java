/*
 * Copies the current transaction's cross-process request metadata into an invocation's attachments
 * under "DubboRequestMetadata". DecodeHandler reads the same key on the receiving side.
 */
package com.alibaba.dubbo.rpc;

import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.CrossProcessState;

import java.lang.reflect.Method;
import java.util.Map;

public class RpcInvocationHelper {
  public static void setupInvocation(RpcInvocation invocation,Method m) {
	  Map<String, String> attachments = invocation.getAttachments();
      CrossProcessState crossProcessState = AgentBridge.getAgent().getTransaction().getCrossProcessState();
      String requestMetadata = crossProcessState.getRequestMetadata();
      // getAttachments must return a non-null map here, or this line throws.
      attachments.put("DubboRequestMetadata", requestMetadata);
  }
}
