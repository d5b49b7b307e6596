package java.net;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.Transaction;
import com.bw.monitor.transform.httpurlconnection.OutboundWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * Woven into every subclass of HttpURLConnection, so each concrete connection gets cross-process
 * headers added before its request is sent.
 */
@Weave(type = MatchType.BaseClass)
public abstract class HttpURLConnection extends URLConnection {
    /**
     * Constructor for the HttpURLConnection.
     * Construct a HttpURLConnection with the specified destination URL.
     *
     * @param url The destination URL.
     */
    protected HttpURLConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() throws IOException {
        try {
            // Headers can only be set before the connection opens; once connected is true, adding
            // request properties would fail, so the step is skipped.
            if (!connected) {
                Transaction tx = AgentBridge.getAgent().getTransaction();
                tx.getCrossProcessState().processOutboundRequestHeaders(new OutboundWrapper(this));
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINER, e, "java.net.HttpURLConnection connect exception");
        }
        // Runs the subclass's own connect after the headers are set; this order is what lets the
        // headers go out with the request.
        Weaver.callOriginal();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        try {
            // getInputStream may open the connection implicitly without connect being called, so
            // the same header step is repeated here.
            if (!connected) {
                Transaction tx = AgentBridge.getAgent().getTransaction();
                tx.getCrossProcessState().processOutboundRequestHeaders(new OutboundWrapper(this));
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINER, e, "java.net.HttpURLConnection connect exception");
        }
        return (InputStream)Weaver.callOriginal();
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        try {
            // Writing a body also opens the connection implicitly, hence the same guarded header
            // step before the original call.
            if (!connected) {
                Transaction tx = AgentBridge.getAgent().getTransaction();
                tx.getCrossProcessState().processOutboundRequestHeaders(new OutboundWrapper(this));
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINER, e, "java.net.HttpURLConnection connect exception");
        }
        return (OutputStream)Weaver.callOriginal();
    }

    /**
     * Returns the header field represented by <code>Key=name</code>.
     * Value is null if there's no such key.
     *
     * @param name the name of the field.
     * @return the value of the named header field.
     */
    @Override
    abstract public String getHeaderField(String name);

    /**
     * set request property,override parent setRequestProperty.
     *
     * @param field default request field.
     * @param newValue default value for the request field.
     *
     */
    @Override
    abstract public void setRequestProperty(String field, String newValue);
}
