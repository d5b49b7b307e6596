/*
 * Hooks Axis Message.getMimeHeaders. After the real headers are fetched, the current transaction's
 * cross-process state writes its outbound headers into them through a wrapper, and the same object
 * is then returned to the caller.
 */
package org.apache.axis;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.axis1.OutboundWrapper;

import java.util.logging.Level;

import javax.xml.soap.MimeHeaders;

@Weave(type = MatchType.ExactClass)
public class Message
{

    public MimeHeaders getMimeHeaders()
    {
        // The original runs first, so the injected headers land on the exact object the caller
        // receives.
        MimeHeaders mimeHeaders = Weaver.callOriginal();
        try
        {
            OneApm.getAgent().getLogger().log(Level.FINEST, "Message getMimeHeaders: {0}", new Object[] { mimeHeaders.getAllHeaders() });

            AgentBridge.getAgent().getTransaction().getCrossProcessState().processOutboundRequestHeaders(new OutboundWrapper(mimeHeaders));
        }
        catch (Throwable e)
        {
            // Errors, including a null header object failing at getAllHeaders, are logged at FINE
            // and swallowed. The headers are still returned.
            OneApm.getAgent().getLogger().log(Level.FINE, e, "Message getMineHeaders set crossProcess exception", new Object[0]);
        }
        return mimeHeaders;
    }
}
