/*
 * Weaves the agent into TongLQ's TlqQCU so that every put and get of a message is traced and
 * carries tracing headers.
 */
package com.pelbevia.tlq.base;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.tonglinkq81.TongLqMetricUtil;

import java.util.logging.Level;

/**
 * 对TlqQCU类发送接收消息方法的增强
 */
@Weave(type = MatchType.ExactClass)
public class  TlqQCU
{
    /**
     * 发送消息给通用消息服务器
     */
    @Trace
    public void putMessage( TlqMessage message, TlqMsgOpt opt) throws TlqException
    {
        // Runs before the original send so the tracing headers are already on the message when it
        // goes out. Any Throwable is logged and the send still proceeds.
        try {
            TongLqMetricUtil.recordPutMessage(AgentBridge.getAgent().getTracedMethod(), message, opt);
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "TlqQCU putMessage(TlqMessage, TlqMsgOpt) exception");
        }
        Weaver.callOriginal();
    }

    /**
     * 获取指定的消息
     */
    @Trace(dispatcher = true)
    public int getMessage(TlqMessage message, TlqMsgOpt opt) throws TlqException
    {
        // The original call runs first because it fills in the received message; if it throws,
        // nothing is recorded. With dispatcher = true, this call can start its own transaction.
        int result = Weaver.callOriginal();
        try {
            TongLqMetricUtil.recordGetMessage(AgentBridge.getAgent().getTracedMethod(), message, opt);
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, t, "TlqQCU getMessage(TlqMessage, TlqMsgOpt) exception");
        }
        return result;
    }
}
