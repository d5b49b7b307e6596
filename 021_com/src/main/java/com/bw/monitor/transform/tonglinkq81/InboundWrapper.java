/*
 * Lets the agent read incoming tracing headers from the string properties of a TlqMessage, typed
 * as message headers.
 */
package com.bw.monitor.transform.tonglinkq81;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.InboundHeaders;
import com.blueware.api.agent.OneApm;
import com.pelbevia.tlq.base.TlqMessage;

import java.util.logging.Level;

/**
 * 接收请求头转换类，用于收集接收请求的事务跟踪信息。
 */
public class InboundWrapper implements InboundHeaders {

    private final TlqMessage delegate;

    public InboundWrapper(TlqMessage delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getHeader(String name) {
        // Yields null both for a null message and when the property read throws, and the failure
        // is only logged at FINE, so a header lookup never throws to the caller.
        try {
            if (delegate == null) {
                return null;
            }
            return delegate.getStringProperty(name);
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINE, e,
                    "Error getting property ({0}) from TongLinkQ TlqMessage.", new Object[]{name});
        }
        return null;
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.MESSAGE;
    }

}
