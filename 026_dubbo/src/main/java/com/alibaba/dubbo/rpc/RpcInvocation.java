/*
 * Hooks the invocation constructor so that each new invocation carries the current transaction's
 * request metadata in its attachments.
 */
package com.alibaba.dubbo.rpc;

import com.blueware.api.agent.weaver.Weave;

import java.lang.reflect.Method;
import java.util.Map;

@Weave
public abstract class RpcInvocation {
	public abstract Map<String, String> getAttachments();

	public abstract String getMethodName();

  public RpcInvocation(Method method, Object[] arguments) {
    RpcInvocationHelper.setupInvocation(this, method);
  }
}
