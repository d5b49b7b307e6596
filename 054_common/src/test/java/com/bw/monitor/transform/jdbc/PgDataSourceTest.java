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
 * Drives pgjdbc 42's pooling data source against the local PostgreSQL; 044_java's weaves record the
 * SQL. Its pool opens connections through a PGConnectionPoolDataSource, which is no DataSource.
 */
public class PgDataSourceTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/blueware";

    @Test
    public void connectionsCarryTheDataSourceAndUser() throws Exception {
        // the part's classes shadow BaseDataSource's setters at compile time
        DataSource ds = (DataSource) Class.forName("org.postgresql.ds.PGPoolingDataSource").getConstructor().newInstance();
        for (String[] p : new String[][] {{"setUrl", URL}, {"setUser", "blueware"}, {"setPassword", "blueware"}})
            ds.getClass().getMethod(p[0], String.class).invoke(ds, p[1]);
        // Credentials go both to the pool and to getConnection; either way the recorded user is
        // blueware.
        run(ds.getConnection("blueware", "blueware"));
        List<TransactionRecord> ended = Recorder.ended();
        String sql = ended.get(ended.size() - 1).sql.get(0);
        // ".*" covers the properties the driver appends after "?".
        assertTrue(sql, sql.matches("PostgreSQL select other url=" + URL + "\\?.* user=blueware: select 1"));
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
