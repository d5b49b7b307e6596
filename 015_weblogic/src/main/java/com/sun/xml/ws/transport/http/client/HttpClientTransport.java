/*
 * Propagates the current transaction's cross-process headers on outgoing JAX-WS HTTP calls. After
 * the original createHttpConnection builds the connection into httpConnection, the transaction
 * writes its outbound headers through OutboundHeadersWrapper. The wrapper turns each header into a
 * request property on that connection. Any failure is logged at FINE and never reaches the caller.
 */
package com.sun.xml.ws.transport.http.client;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.OutboundHeaders;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.net.HttpURLConnection;
import java.util.logging.Level;

@Weave
public class HttpClientTransport {
    
    private HttpURLConnection httpConnection;
    
    private void createHttpConnection() {
        // This must run first because it fills httpConnection, which the wrapper below writes to.
        Weaver.callOriginal();
        
        try {
            AgentBridge.getAgent().getTransaction().getCrossProcessState()
                    .processOutboundRequestHeaders(new OutboundHeadersWrapper(httpConnection));
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(
                    Level.FINE,
                    e,
                    "HttpClientTransport createHttpConnection() exception");
        }
    }
    
    private static class OutboundHeadersWrapper implements OutboundHeaders {

        private final HttpURLConnection connection;

        public OutboundHeadersWrapper(HttpURLConnection connection) {
            this.connection = connection;
        }

        @Override
        public void setHeader(String name, String value) {
            OneApm.getAgent()
                    .getLogger()
                    .log(Level.FINER,
                            "HttpClientTransport instrumentation: set {0} => {1}",
                            new Object[] { name, value });
            // This only takes effect before the connection is opened, because HttpURLConnection
            // rejects request properties once it is connected.
            connection.setRequestProperty(name, value);
        }

        @Override
        public HeaderType getHeaderType() {
            return HeaderType.HTTP;
        }
    }
}
