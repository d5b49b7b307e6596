/*
 * Lets the agent write outgoing tracing headers onto a TlqMessage as string properties, typed as
 * message headers.
 */
package com.bw.monitor.transform.tonglinkq81;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.OutboundHeaders;
import com.pelbevia.tlq.base.TlqMessage;

import java.util.logging.Level;

/**
 * 发送请求头转换类，用于收集发送请求的事务跟踪信息。
 */
public class OutboundWrapper implements OutboundHeaders {

    private final TlqMessage delegate;

    public OutboundWrapper(TlqMessage delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setHeader(String name, String value) {
        // A null message makes every write a no-op, and a failing set is only logged at FINE, so
        // header injection never throws to the caller.
        try {
            if (delegate != null) {
                delegate.setStringProperty(name, value);
            }
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINE, e,
                    "Error setting property ({0}) on TongLinkQ TlqMessage.", new Object[]{name});
        }
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.MESSAGE;
    }

}
