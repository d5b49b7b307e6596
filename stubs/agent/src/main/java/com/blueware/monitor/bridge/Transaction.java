/* Stand-in for the agent's bridge: the transaction the parts name, convert and feed. */
package com.blueware.monitor.bridge;

import com.blueware.api.agent.InboundHeaders;
import com.blueware.api.agent.Request;
import com.blueware.api.agent.Response;

import java.util.Map;

/**
 * The bridge view of a transaction.
 */
public interface Transaction extends com.blueware.api.agent.Transaction
{
    void setTransactionName(TransactionNamePriority priority, boolean override, String category, String... parts);

    boolean isWebTransaction();

    void convertToWebTransaction();

    void ignore();

    TracedMethod getTracedMethod();

    CrossProcessState getCrossProcessState();

    void provideHeaders(InboundHeaders headers);

    void requestInitialized(Request request, Response response);

    void requestDestroyed();

    void beforeSendResponseHeaders();

    boolean isWebRequestSet();

    boolean isWebResponseSet();

    void setWebRequest(Request request);

    void setWebResponse(Response response);

    void saveMessageParameters(Map<String, String> parameters);

    void registerAsyncActivity(Object key);

    void startAsyncActivity(Object key);
}
