package com.bw.monitor.transform.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.bridge.database.ConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcDataSourceConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Drives Connector/J's data source against the local MariaDB; 044_java's weaves record the SQL.
 */
public class MysqlDataSourceTest {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/blueware";

    @Test
    public void connectionsCarryTheDataSourceAndUser() throws Exception {
        // the part's class shadows MysqlDataSource's setters at compile time
        DataSource ds = (DataSource) Class.forName("com.mysql.cj.jdbc.MysqlDataSource").getConstructor().newInstance();
        // Only the URL is set on the data source, so user=blueware in the recorded line can only
        // come from the getConnection arguments.
        ds.getClass().getMethod("setUrl", String.class).invoke(ds, URL);
        // the driver's factory (044_java) would record the same line
        assertTrue(run(ds.getConnection("blueware", "blueware")) instanceof JdbcDataSourceConnectionFactory);
        // The check above expects a data-source factory, not a driver one, tied to the connection.
        List<TransactionRecord> ended = Recorder.ended();
        // The expected line is vendor, operation and table slot, URL, user, then the SQL.
        assertEquals("MySQL select other url=" + URL + " user=blueware: select 1", ended.get(ended.size() - 1).sql.get(0));
    }

    @Trace(dispatcher = true)
    private ConnectionFactory run(Connection c) throws Exception {
        try (Statement s = c.createStatement()) {
            s.execute("select 1");
            // The factory is fetched inside the try, before finally closes the connection.
            return JdbcFactory.getConnectionFactory(c);
        } finally {
            c.close();
        }
    }
}
