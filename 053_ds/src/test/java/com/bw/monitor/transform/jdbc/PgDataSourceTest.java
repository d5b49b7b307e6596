package com.bw.monitor.transform.jdbc;

import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Drives pgjdbc 9.4's data sources against the local PostgreSQL; 044_java's weaves record the SQL.
 */
public class PgDataSourceTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/blueware";

    @Test
    public void connectionsCarryTheDataSourceButNoCredentials() throws Exception {
        DataSource ds = dataSource("org.postgresql.ds.PGSimpleDataSource");
        // The credentials go only to getConnection and are never set on the simple data source, so
        // the recorded user is "null".
        assertSql("null", ds.getConnection("blueware", "blueware"));
    }

    @Test
    public void pooledConnectionsCarryThePool() throws Exception {
        DataSource ds = dataSource("org.postgresql.ds.PGPoolingDataSource");
        // The pooling source gets its user through the setters, and the expected user becomes
        // "blueware".
        ds.getClass().getMethod("setUser", String.class).invoke(ds, "blueware");
        ds.getClass().getMethod("setPassword", String.class).invoke(ds, "blueware");
        assertSql("blueware", ds.getConnection());
    }

    // the part's classes shadow BaseDataSource's setters at compile time
    private static DataSource dataSource(String type) throws Exception {
        // Construction and setUrl are reflective for the reason given above, and the object is
        // cast to DataSource only afterwards.
        Object ds = Class.forName(type).getConstructor().newInstance();
        ds.getClass().getMethod("setUrl", String.class).invoke(ds, URL);
        return (DataSource) ds;
    }

    // the data source's URL, with its properties, and the user it was given
    private void assertSql(String user, Connection c) throws Exception {
        run(c);
        List<TransactionRecord> ended = Recorder.ended();
        // run's dispatcher transaction is the newest ended one, and its first SQL entry is the
        // executed statement.
        String sql = ended.get(ended.size() - 1).sql.get(0);
        // "\\?.*" lets any properties follow the URL, such as those the driver appends.
        assertTrue(sql, sql.matches("PostgreSQL select other url=" + URL + "\\?.* user=" + user + ": select 1"));
    }

    /**
     * Each call is its own transaction; the connection is closed in finally, even when execute
     * fails.
     */
    @Trace(dispatcher = true)
    private void run(Connection c) throws Exception {
        try (Statement s = c.createStatement()) {
            s.execute("select 1");
        } finally {
            c.close();
        }
    }
}
