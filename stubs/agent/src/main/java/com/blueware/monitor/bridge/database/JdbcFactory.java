/* Stand-in for the agent's bridge: connection factories and SQL keyed by JDBC objects. */
package com.blueware.monitor.bridge.database;

import com.blueware.monitor.core.WeakIdentityMap;

/**
 * Weak identity maps from connections to their factories and from prepared statements to their SQL.
 * Keys are typed Object so the bridge never links java.sql classes.
 */
public final class JdbcFactory
{
    private static final WeakIdentityMap<ConnectionFactory> FACTORIES = new WeakIdentityMap<ConnectionFactory>();
    private static final WeakIdentityMap<String> SQL = new WeakIdentityMap<String>();

    private JdbcFactory()
    {
    }

    public static void putConnectionFactory(Object connection, ConnectionFactory factory)
    {
        if (factory != null)
            FACTORIES.put(connection, factory);
    }

    /**
     * @return the factory stored for the connection, or null.
     */
    public static ConnectionFactory getConnectionFactory(Object connection)
    {
        return FACTORIES.get(connection);
    }

    public static void putSql(Object statement, String sql)
    {
        SQL.put(statement, sql);
    }

    /**
     * @return the SQL the statement was prepared with, or null.
     */
    public static String getSql(Object statement)
    {
        return SQL.get(statement);
    }
}
