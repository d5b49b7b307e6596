/* Stand-in for the agent's core: one transaction with its name, records and cross-process state. */
package com.blueware.monitor.core;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.InboundHeaders;
import com.blueware.api.agent.OutboundHeaders;
import com.blueware.api.agent.Request;
import com.blueware.api.agent.Response;
import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.CrossProcessState;
import com.blueware.monitor.bridge.Transaction;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

/**
 * A transaction. It ends when its last hold is released: each thread's outermost traced method of
 * it, the request opened by getEnterTransaction, a suspended async context and each registered
 * async activity hold it. The shared no-op instance records nothing.
 */
final class Tx implements Transaction, CrossProcessState
{
    static final String ID_HTTP = "X-BlueWare-ID";
    static final String ID_MESSAGE = "BlueWareID";
    static final String APP_DATA_HTTP = "x-blueware-app-data";
    static final String APP_DATA_MESSAGE = "BlueWareAppData";

    final boolean noop;
    final String guid;
    volatile String name;
    volatile boolean web;
    volatile boolean started;
    volatile boolean completed;
    private volatile boolean ended;
    private int rank = -1;
    private int holds;
    private boolean nameSet;
    private boolean ignored;
    private boolean dropped;
    private boolean appDataSent;
    private boolean scriptInserted;
    private String inboundId;
    private Request request;
    private Response response;
    final List<String> metrics = list();
    final List<String> rollups = list();
    final List<String> errors = list();
    final List<String> sql = list();
    final List<String> inbound = list();
    final List<String> outbound = list();
    final Map<String, String> params = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    Tx(boolean noop, String name)
    {
        this.noop = noop;
        this.name = name;
        guid = noop ? null : Long.toHexString(ThreadLocalRandom.current().nextLong() | Long.MIN_VALUE);
    }

    private static List<String> list()
    {
        return Collections.synchronizedList(new ArrayList<String>());
    }

    synchronized void hold()
    {
        holds++;
    }

    void release()
    {
        synchronized (this)
        {
            if (--holds > 0 || ended)
                return;
            ended = true;
        }
        if (!noop && started && !ignored && !dropped)
            Recorder.add(new TransactionRecord(this));
    }

    synchronized void drop()
    {
        dropped = true;
    }

    void exited(Tm tm)
    {
        if (noop || ended)
            return;
        metrics.add(tm.getMetricName());
        rollups.addAll(tm.rollups);
    }

    void noticeError(String error)
    {
        if (!noop && error != null)
            errors.add(error);
    }

    synchronized boolean claimScript()
    {
        boolean first = !scriptInserted;
        scriptInserted = true;
        return first;
    }

    synchronized void defaultName(String defaultName)
    {
        if (rank < 0)
            name = defaultName;
    }

    @Override
    public synchronized void setTransactionName(TransactionNamePriority priority, boolean override, String category,
            String... parts)
    {
        int r = priority == null ? -1 : priority.ordinal();
        if (noop || (override ? r < rank : r <= rank))
            return;
        name = Core.join(category, parts);
        rank = r;
        nameSet = true;
    }

    @Override
    public synchronized boolean isTransactionNameSet()
    {
        return nameSet;
    }

    @Override
    public boolean isWebTransaction()
    {
        return web;
    }

    @Override
    public void convertToWebTransaction()
    {
        web = !noop;
    }

    @Override
    public synchronized void ignore()
    {
        ignored = !noop;
    }

    @Override
    public com.blueware.monitor.bridge.TracedMethod getTracedMethod()
    {
        return Core.tracedMethod(this);
    }

    @Override
    public CrossProcessState getCrossProcessState()
    {
        return this;
    }

    @Override
    public void requestInitialized(Request request, Response response)
    {
        if (noop)
            return;
        web = true;
        started = true;
        setWebResponse(response);
        setWebRequest(request);
    }

    /** Takes the header step first: a response that the container commits later gets the header too. */
    @Override
    public void requestDestroyed()
    {
        beforeSendResponseHeaders();
        Core.requestDestroyed(this);
    }

    /** Keeps the request, names the transaction after its URI unless named, reads the id header. */
    @Override
    public void setWebRequest(Request request)
    {
        if (noop || request == null)
            return;
        synchronized (this)
        {
            this.request = request;
        }
        try
        {
            String uri = request.getRequestURI();
            defaultName("WebTransaction/Uri" + (uri == null ? "/unknown" : uri));
            inboundId(header(request, ID_HTTP));
        }
        catch (Throwable e)
        {
            Core.LOG.log(Level.FINE, e, "reading the web request failed");
        }
    }

    @Override
    public synchronized void setWebResponse(Response response)
    {
        if (!noop && response != null)
            this.response = response;
    }

    @Override
    public synchronized boolean isWebRequestSet()
    {
        return request != null;
    }

    @Override
    public synchronized boolean isWebResponseSet()
    {
        return response != null;
    }

    /** Once, when the request carried the id header: sets the app-data header on the response. */
    @Override
    public void beforeSendResponseHeaders()
    {
        Response out;
        synchronized (this)
        {
            if (noop || inboundId == null || response == null || appDataSent)
                return;
            appDataSent = true;
            out = response;
        }
        setHeader(out, APP_DATA_HTTP, appData());
    }

    @Override
    public void saveMessageParameters(Map<String, String> parameters)
    {
        if (!noop && parameters != null)
            params.putAll(parameters);
    }

    @Override
    public void registerAsyncActivity(Object key)
    {
        if (!noop)
            Core.registerActivity(key, this);
    }

    @Override
    public void startAsyncActivity(Object key)
    {
        Core.startActivity(key);
    }

    @Override
    public String getRequestMetadata()
    {
        if (!noop)
            outbound.add(guid);
        return guid;
    }

    @Override
    public void processRequestMetadata(String metadata)
    {
        if (!noop && metadata != null)
            inbound.add(metadata);
    }

    @Override
    public void processOutboundRequestHeaders(OutboundHeaders headers)
    {
        processOutboundRequestHeaders(headers, null);
    }

    @Override
    public void processOutboundRequestHeaders(OutboundHeaders headers, String metricName)
    {
        if (!noop && headers != null && setHeader(headers, message(headers) ? ID_MESSAGE : ID_HTTP, guid))
            outbound.add(guid);
    }

    @Override
    public void processOutboundResponseHeaders(OutboundHeaders headers, long contentLength)
    {
        if (!noop && headers != null)
            setHeader(headers, message(headers) ? APP_DATA_MESSAGE : APP_DATA_HTTP, appData());
    }

    @Override
    public void processInboundResponseHeaders(InboundHeaders headers, TracedMethod tracedMethod, String host,
            String uri, boolean external)
    {
        String value = noop ? null : header(headers, message(headers) ? APP_DATA_MESSAGE : APP_DATA_HTTP);
        if (value != null)
            inbound.add("response:" + value);
    }

    @Override
    public void provideHeaders(InboundHeaders headers)
    {
        if (!noop)
            inboundId(header(headers, message(headers) ? ID_MESSAGE : ID_HTTP));
    }

    private void inboundId(String id)
    {
        synchronized (this)
        {
            if (id == null || inboundId != null)
                return;
            inboundId = id;
        }
        inbound.add(id);
    }

    private String appData()
    {
        return guid + ";" + name;
    }

    private static boolean message(Object headers)
    {
        try
        {
            return headers instanceof InboundHeaders && ((InboundHeaders) headers).getHeaderType() == HeaderType.MESSAGE
                    || headers instanceof OutboundHeaders
                    && ((OutboundHeaders) headers).getHeaderType() == HeaderType.MESSAGE;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /** Reads a header as named or lower-cased; null when absent or unreadable. */
    private static String header(InboundHeaders headers, String name)
    {
        try
        {
            String value = headers == null ? null : headers.getHeader(name);
            return value != null || headers == null ? value : headers.getHeader(name.toLowerCase(Locale.ROOT));
        }
        catch (Throwable e)
        {
            Core.LOG.log(Level.FINE, e, "reading header {0} failed", name);
            return null;
        }
    }

    private static boolean setHeader(OutboundHeaders headers, String name, String value)
    {
        try
        {
            headers.setHeader(name, value);
            return true;
        }
        catch (Throwable e)
        {
            Core.LOG.log(Level.FINE, e, "setting header {0} failed", name);
            return false;
        }
    }
}
