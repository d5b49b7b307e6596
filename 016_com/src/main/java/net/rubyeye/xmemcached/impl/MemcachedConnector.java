/*
 * Woven into xmemcached's connector, send runs the original send, reports and rethrows any
 * exception it raises, then records a datastore metric. The metric is named by the command type in
 * lowercase and tagged with the session's remote host and port. Failures while recording are
 * logged at FINE and the original session is returned unchanged.
 */
package net.rubyeye.xmemcached.impl;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.metrics.XMemcachedDatastoreMetrics;
import com.google.code.yanf4j.core.Session;

import java.net.InetSocketAddress;
import java.util.logging.Level;

import net.rubyeye.xmemcached.command.Command;

@Weave(type = MatchType.ExactClass)
public class MemcachedConnector {

    @Trace(leaf = true)
    public Session send(Command msg) throws Exception {
        Session session = null;
        try {
            // Runs the original send body; its exception is reported to the agent before being
            // rethrown so the caller still sees it.
            session = Weaver.callOriginal();
        } catch (Exception e) {
            OneApm.noticeError(e);
            throw e;
        }
        // Kept separate so any metric error, such as a null session or address, cannot replace the
        // returned session.
        try {
            InetSocketAddress isa = session.getRemoteSocketAddress();
            // A command type of GET becomes the operation "get".
            XMemcachedDatastoreMetrics.instrument(OneApm.getAgent().getTracedMethod(), msg.getCommandType().toString().toLowerCase(), isa.getHostName(), isa.getPort());
        } catch (Throwable t) {
            AgentBridge.getAgent().getLogger()
                    .log(Level.FINE, t, "MemcachedConnector send(Command) method exception", new Object[0]);
        }
        return session;
    }

}
