/*
 * Runs "select 1" through the SQL Server JDBC data source against a local TdsServer and checks the
 * user part of the first SQL line recorded. firstSql starts the server, builds the data source by
 * reflection, sets URL and user, lets the test open a connection and runs the statement in the
 * traced run. It then strips the vendor and URL prefix, so only " user=…: select 1" remains.
 */
package com.bw.monitor.transform.jdbc;

import static org.junit.Assert.assertEquals;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.bw.stubs.sqlserver.TdsServer;
import com.microsoft.sqlserver.jdbc.ISQLServerDataSource;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Drives the SQL Server data source against the stand-in TDS server; 044_java's weaves record the SQL.
 */
public class SqlServerDataSourceTest {

    /**
     * Lets each test choose how the connection is opened, with checked exceptions allowed.
     */
    interface Open {
        Connection open(DataSource ds) throws Exception;
    }

    @Test
    public void connectionsCarryTheDataSource() throws Exception {
        // getConnection with no arguments records the user set on the data source.
        assertEquals(" user=sa: select 1", firstSql("sa", DataSource::getConnection));
    }

    @Test
    public void connectionsForAUserCarryTheUser() throws Exception {
        // No user is set on the data source (null), so "app" can only come from the getConnection
        // arguments.
        assertEquals(" user=app: select 1", firstSql(null, ds -> ds.getConnection("app", "pw")));
    }

    // the part's class shadows SQLServerDataSource at compile time
    private String firstSql(String user, Open open) throws Exception {
        // The server is closed when the try ends, after the record has been read.
        try (TdsServer server = new TdsServer()) {
            // encrypt=false keeps the driver from negotiating TLS with the local server.
            String url = "jdbc:sqlserver://127.0.0.1:" + server.getPort() + ";encrypt=false";
            // Created through Class.forName and used through ISQLServerDataSource, so nothing here
            // links to SQLServerDataSource directly.
            ISQLServerDataSource ds = (ISQLServerDataSource) Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDataSource")
                    .getConstructor().newInstance();
            ds.setURL(url);
            ds.setUser(user);
            run(open.open((DataSource) ds));
            List<TransactionRecord> ended = Recorder.ended();
            // Removes "SQLServer select other url=" plus the exact URL, e.g. leaving " user=sa:
            // select 1"; if the prefix differs, the whole line stays and the assertion shows it.
            return ended.get(ended.size() - 1).sql.get(0).replace("SQLServer select other url=" + url, "");
        }
    }

    @Trace(dispatcher = true)
    private void run(Connection c) throws Exception {
        try (Statement s = c.createStatement()) {
            s.execute("select 1");
        } finally {
            c.close();
        }
    }
}
