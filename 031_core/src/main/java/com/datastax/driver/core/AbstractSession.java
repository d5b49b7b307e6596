/*
 * Records a datastore metric for each CQL statement run through a Cassandra session. The woven
 * execute runs the underlying call first, then matches the statement text against four regexes to
 * find the operation and table name. It reports them, with the queried host and port, to the
 * current transaction, and always returns the unchanged result.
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

import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Weave(type = MatchType.BaseClass)
public abstract class AbstractSession {

    /**
     * Group 1 is the non-greedy column list, so the match stops at the first FROM. Group 2 allows
     * dots, so a keyspace-qualified name like ks.users is captured whole.
     */
    private static final Pattern CQL_SELECT_PATTERN = Pattern.compile(
            "^\\s*SELECT\\s+(.*?)\\s+FROM\\s+([\\.\\w]+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CQL_INSERT_PATTERN = Pattern
            .compile(
                    "^\\s*INSERT\\s+INTO\\s+([\\.\\w]+)",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Covers DELETE with or without a column list, so the table name is always group 3.
     */
    private static final Pattern CQL_DELETE_PATTERN = Pattern.compile("^\\s*DELETE(\\s+|\\s+(.*?)\\s+)FROM\\s+([\\.\\w]+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CQL_UPDATE_PATTERN = Pattern.compile("^\\s*UPDATE\\s+([\\.\\w]+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private void instrument(TracedMethod method, String host, int port, String tableName, String operation) {
        DatastoreMetrics dsMetrics = new DatastoreMetrics("Cassandra", true);
        dsMetrics.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(), method, host, port, tableName, operation);
    }

    @Trace
    public ResultSet execute(Statement statement) {
        ResultSet resultSet = Weaver.callOriginal();
        try {
            String stmt = statement.toString();
            // The three arrays line up by index, and the first pattern that matches decides the
            // operation.
            Pattern[] patterns = {CQL_SELECT_PATTERN, CQL_UPDATE_PATTERN, CQL_INSERT_PATTERN, CQL_DELETE_PATTERN};
            // group holding the table name in each pattern above
            int[] tableIndex = {2, 1, 1, 3};
            String[] operations = {"select", "update", "insert", "delete"};
            Host host = resultSet.getExecutionInfo().getQueriedHost();
            InetSocketAddress address = host.getSocketAddress();
            for (int i=0; i<patterns.length; i++) {
                int tablePos = tableIndex[i];
                Matcher matcher = patterns[i].matcher(stmt);
                // Each pattern is anchored with ^, so "select * from ks.users where id=1" gives
                // operation select and table ks.users.
                if (matcher.find()) {
                    String table = matcher.group(tablePos);
                    instrument(OneApm.getAgent().getTracedMethod(), address.getHostName(), address.getPort(), table, operations[i]);
                    return resultSet;
                }
            }
        } catch (Throwable e) {
            AgentBridge.getAgent().getLogger().log(Level.FINE, e, "AbstractSession execute(Statement) method exception");
        }
        return resultSet;
    }

}
