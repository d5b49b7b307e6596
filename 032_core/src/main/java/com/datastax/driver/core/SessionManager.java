/*
 * Records a Cassandra datastore metric for each query run through the driver's execute method. The
 * woven execute runs the real query first, then matches the text of a Statement against the CQL
 * select, update, insert and delete patterns in that order. The first pattern that matches gives
 * the table name and operation, which go with the queried host's name to instrument. Errors during
 * this step are logged at FINE level, and the original result set is returned either way.
 */
package com.datastax.driver.core;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.TracedMethod;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.DatastoreMetrics;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Weave(type = MatchType.ExactClass)
public class SessionManager
{
    private static final Pattern CQL_SELECT_PATTERN =
            Pattern.compile("^\\s*SELECT\\s+(.*)\\s+FROM\\s+([\\.\\w]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern CQL_INSERT_PATTERN =
            Pattern.compile("^\\s*INSERT\\s+INTO\\s+([\\.\\w]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern CQL_DELETE_PATTERN =
            Pattern.compile("^\\s*DELETE(\\s+(.*)\\s+|\\s+)FROM\\s+([\\.\\w]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern CQL_UPDATE_PATTERN =
            Pattern.compile("^\\s*UPDATE\\s+([\\.\\w]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private void instrument(TracedMethod method, String host, String table, String operation)
    {
        DatastoreMetrics dsMetrics = new DatastoreMetrics("Cassandra", true);
        dsMetrics.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(), method,
                host, null, table, operation);
    }

    @Trace
    public ResultSet execute(Query query)
    {
        // The query runs before any matching because the queried host comes from this result's
        // execution info.
        ResultSet resultSet = Weaver.callOriginal();
        try
        {
            if (query instanceof Statement)
            {
                String stmt = ((Statement) query).getQueryString();
                Pattern[] patterns = new Pattern[]{CQL_SELECT_PATTERN, CQL_UPDATE_PATTERN, CQL_INSERT_PATTERN, CQL_DELETE_PATTERN};
                // Each entry is the table's capture group for the pattern at the same index, so
                // "SELECT a FROM ks.t" yields group 2, "ks.t".
                int[] tableIndex = new int[]{2, 1, 1, 3};
                String[] operations = new String[]{"select", "update", "insert", "delete"};
                Host host = resultSet.getExecutionInfo().getQueriedHost();
                InetAddress address=host.getAddress();
                String hostName=address.getHostName();
                for (int i = 0; i < patterns.length; i++)
                {
                    int tablePos = tableIndex[i];
                    Matcher matcher = patterns[i].matcher(stmt);
                    if (matcher.find())
                    {
                        String table = matcher.group(tablePos);
						instrument(OneApm.getAgent().getTracedMethod(), hostName, table, operations[i]);
						// Only the first matching pattern is recorded.
						break;
					}
				}
            }
        }
        catch (Throwable e){
            // Instrumentation failures are swallowed so they cannot change the query's outcome.
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "SessionManager execute(Query) method exception", new Object[0]);
        }

        return resultSet;
    }


}
