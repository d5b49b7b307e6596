/*
 * Builds a c3p0 pool over an in-memory H2 database, runs "select 1" on one of its connections
 * inside a traced transaction and checks the first SQL line recorded. Each test passes its own way
 * of opening the connection to firstSql. firstSql configures the pool, runs the statement,
 * destroys the pool and returns the line from the newest ended transaction.
 */
package com.bw.monitor.transform.jdbc;

import static org.junit.Assert.assertEquals;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Drives c3p0 pools over H2 in the JVM; 044_java's weaves record the SQL (and tie pooled connections
 * to a factory without a user).
 */
public class PooledDataSourceTest {

    private static final String URL = "jdbc:h2:mem:p033";

    @Test
    public void connectionsCarryTheMetadataUrlAndThePoolsUser() throws Exception {
        // Opening with no arguments still records user=sa, which comes from the pool's setUser.
        assertEquals("H2 select other url=" + URL + " user=sa: select 1", firstSql(DataSource::getConnection));
    }

    @Test
    public void connectionsForAUserCarryTheUser() throws Exception {
        // Here the user is passed to getConnection explicitly; the expected line is the same as in
        // the first test.
        assertEquals("H2 select other url=" + URL + " user=sa: select 1", firstSql(ds -> ds.getConnection("sa", "")));
    }

    /**
     * Lets each test choose how the connection is taken from the pool, with checked exceptions
     * allowed, which Function would not permit.
     */
    interface Open {
        Connection open(DataSource ds) throws Exception;
    }

    // the pooled statement's SQL comes before the H2 statement's under it
    private String firstSql(Open open) throws Exception {
        ComboPooledDataSource ds = new ComboPooledDataSource();
        ds.setJdbcUrl(URL);
        ds.setUser("sa");
        try {
            run(open.open(ds));
        } finally {
            // Destroyed in finally, so a failed open or statement still closes the pool.
            DataSources.destroy(ds);
        }
        List<TransactionRecord> ended = Recorder.ended();
        // Index 0 is the first SQL line recorded in that transaction.
        return ended.get(ended.size() - 1).sql.get(0);
    }

    @Trace(dispatcher = true)
    private void run(Connection c) throws Exception {
        try (Statement s = c.createStatement()) {
            s.execute("select 1");
        } finally {
            // With c3p0, close hands the connection back to the pool; it is in finally so this
            // happens even when the statement throws.
            c.close();
        }
    }
}
