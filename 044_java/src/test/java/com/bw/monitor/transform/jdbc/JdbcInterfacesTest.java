/*
 * Uses an in-memory H2 database through DriverManager, Statement, PreparedStatement and a
 * PooledConnection, and checks what the agent keeps for each. It checks the connection factory
 * tied to a connection, the SQL tied to a prepared statement and the SQL lines recorded in a
 * transaction. Only statementSqlIsNoticedEvenWhenItFails runs inside the traced run; the other
 * tests query JdbcFactory directly, outside any transaction.
 */
package com.bw.monitor.transform.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.bridge.database.ConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.core.Recorder;
import com.blueware.monitor.core.TransactionRecord;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.sql.PooledConnection;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * Drives H2 in the JVM through the java.sql/javax.sql interfaces this part weaves.
 */
public class JdbcInterfacesTest {

    private static final String URL = "jdbc:h2:mem:p044";

    @Test
    public void connectTiesTheConnectionToADriverFactory() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            ConnectionFactory f = JdbcFactory.getConnectionFactory(c);
            // A DriverManager connection gets a factory reporting vendor H2, the exact URL and the
            // user passed to getConnection.
            assertEquals("H2 " + URL + " sa", f.getDatabaseVendor() + " " + f.getUrl() + " " + f.getUser());
        }
    }

    @Test
    public void prepareRemembersTheSql() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
             PreparedStatement ps = c.prepareStatement("select ?")) {
            // The SQL is kept from prepareStatement, before the statement is ever executed.
            assertEquals("select ?", JdbcFactory.getSql(ps));
        }
    }

    @Test
    public void statementSqlIsNoticedEvenWhenItFails() throws Exception {
        // A one-element array, so the lambda can set a flag that stays visible after it returns.
        boolean[] failed = new boolean[1];
        run(() -> {
            try (Connection c = DriverManager.getConnection(URL, "sa", "");
                 Statement s = c.createStatement()) {
                s.execute("create table t044 (id int)");
                s.addBatch("insert into t044 values (1)");
                // The batched insert must appear once in the list, in execution order.
                s.executeBatch();
                try {
                    // The table does not exist, so H2 throws, yet the line must still be recorded.
                    s.executeQuery("select * from nosuch");
                } catch (SQLException e) {
                    failed[0] = true;
                }
            }
        });
        List<TransactionRecord> ended = Recorder.ended();
        // Each line has the form "<vendor> <operation> <table> url=<url> user=<user>: <sql>", with
        // "other" in the table slot for the create, e.g. "H2 insert t044 url=jdbc:h2:mem:p044
        // user=sa: insert into t044 values (1)".
        String at = " url=" + URL + " user=sa: ";
        assertEquals(Arrays.asList("H2 create other" + at + "create table t044 (id int)",
                "H2 insert t044" + at + "insert into t044 values (1)",
                "H2 select nosuch" + at + "select * from nosuch"), ended.get(ended.size() - 1).sql);
        // Confirms the failing query really threw.
        assertTrue(failed[0]);
    }

    @Test
    public void pooledConnectionsGetAFactory() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(URL);
        ds.setUser("sa");
        // The data source's user is sa, yet the factory below reports the user as null.
        PooledConnection pc = ds.getPooledConnection();
        try (Connection c = pc.getConnection()) {
            ConnectionFactory f = JdbcFactory.getConnectionFactory(c);
            // For a pooled connection the vendor and URL match the driver case, and the user
            // prints as "null".
            assertEquals("H2 " + URL + " null", f.getDatabaseVendor() + " " + f.getUrl() + " " + f.getUser());
        } finally {
            pc.close();
        }
    }

    /**
     * Like Runnable, but allowing checked exceptions.
     */
    interface Work {
        void run() throws Exception;
    }

    @Trace(dispatcher = true)
    private void run(Work work) throws Exception {
        work.run();
    }
}
