/*
 * Opens a Druid pool from a map holding only the H2 in-memory URL, runs select 1 in a dispatcher
 * transaction and checks the first SQL entry recorded for that transaction.
 */
package com.bw.monitor.transform.jdbc;

import static org.junit.Assert.assertEquals;

import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.blueware.api.agent.Trace;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Drives a Druid pool over H2 in the JVM; 044_java's weaves record the SQL.
 */
public class DruidDataSourceTest {

    private static final String URL = "jdbc:h2:mem:p025";

    @Test
    public void pooledConnectionsCarryThePoolsUrl() throws Exception {
        DataSource ds = DruidDataSourceFactory.createDataSource(Collections.singletonMap("url", URL));
        // Closing in finally releases the pool even when the query fails; the cast is needed
        // because DataSource declares no close.
        try {
            run(ds);
        } finally {
            ((Closeable) ds).close();
        }
        List<TransactionRecord> ended = Recorder.ended();
        // first the pooled statement's, then the H2 statement's under it
        assertEquals("H2 select other url=" + URL + " user=null: select 1", ended.get(ended.size() - 1).sql.get(0));
    }

    /**
     * dispatcher = true gives the query its own transaction, which becomes the last ended one.
     */
    @Trace(dispatcher = true)
    private void run(DataSource ds) throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("select 1");
        }
    }
}
