/*
 * Instruments synchronous Thrift clients. sendBase starts a dispatcher trace, names it after the
 * client class and the method with a sendRequest metric, and attaches the transaction's
 * cross-process request metadata to the output protocol as a ###-wrapped header value. receiveBase
 * sets a receiveResponse metric on its own trace. Both take the endpoint part of the metric from
 * getAddressAndPort, which reads the peer from a TSocket transport. Instrumentation runs inside
 * catch-all blocks before callOriginal.
 */
package org.apache.thrift;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.thrift.ThriftUtils;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;

@Weave(type = MatchType.BaseClass)
public abstract class TServiceClient {

    @Trace(dispatcher = true)
    protected void sendBase(String methodName, TBase args) throws TException {
        try {
            String addressAndPort = getAddressAndPort();
            AgentBridge.getAgent().getTransaction().convertToWebTransaction();
            ThriftUtils.nameThriftTransactionName(this.getClass().getName(), methodName);
            ThriftUtils.nameThriftMetricName(AgentBridge.getAgent().getTracedMethod(), this.getClass().getName(), addressAndPort,
                    methodName, ThriftUtils.SEND_REQUEST);
            // The metadata is read after naming. A null result skips the header, so the request is
            // written without one.
            String message = AgentBridge.getAgent().getTransaction().getCrossProcessState().getRequestMetadata();
            AgentBridge.getAgent().getLogger().log(Level.FINEST, "TServiceClient sendBase:{0}", new Object[] { message });
            if (message != null) {
                // send message
                String value = java.text.MessageFormat.format(ThriftUtils.MESSAGE_FORMAT, message);
                // This happens before callOriginal, so the header value is set ahead of the
                // original sendBase writing the call.
                AgentBridge.privateApi.setHeaderValue(getOutputProtocol(), value);
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "TServiceClient sendBase exception", new Object[0]);
        }
        Weaver.callOriginal();
    }

    @Trace(dispatcher = true)
    protected void receiveBase(TBase result, String methodName) throws TException {
        try {
            String addressAndPort = getAddressAndPort();
            ThriftUtils.nameThriftMetricName(AgentBridge.getAgent().getTracedMethod(), this.getClass().getName(), addressAndPort,
                    methodName, ThriftUtils.RECEIVE_RESPONSE);
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "TServiceClient receiveBase exception", new Object[0]);
        }
        Weaver.callOriginal();
    }

    public String getAddressAndPort() {
        String address = "unknown";
        int port = 0;
        String addressAndPort = "";
        try {
            TProtocol tProtocol = getOutputProtocol();
            if (tProtocol.getTransport() instanceof TSocket) {
                TSocket tSocket = (TSocket) tProtocol.getTransport();
                java.net.InetAddress inetAddress = tSocket.getSocket().getInetAddress();
                address = inetAddress.getHostAddress();
                port = tSocket.getSocket().getPort();
            }
            if (address.equals("unknown")) {
                addressAndPort = "unknown:unknown";
            } else {
                addressAndPort = "Thrift://" + address + ":" + port;
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "TServiceClient getAddressAndPort exception", new Object[0]);
        }
        return addressAndPort;
    }

    public abstract TProtocol getOutputProtocol();
}
