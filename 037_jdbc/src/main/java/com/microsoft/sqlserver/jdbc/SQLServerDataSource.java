/*
 * Weaves into the SQL Server data source so that each connection it returns is registered with a
 * factory tied to that same data source and, for the credentialed overload, to the given user and
 * password.
 */
package com.microsoft.sqlserver.jdbc;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.database.JdbcDataSourceConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.bridge.database.vendor.SqlServerDatabaseVendor;

import java.sql.Connection;

import javax.sql.DataSource;

@Weave(type = MatchType.ExactClass)
public abstract class SQLServerDataSource {

    // 将Connection 与DataSourceConnectionFactory绑定在一起。
    public Connection getConnection() throws Exception {
        // The original method runs first, so if it throws, the exception propagates and no factory
        // is registered.
        Connection connection = Weaver.callOriginal();
        // The cast requires the woven class to implement DataSource at runtime.
        JdbcFactory.putConnectionFactory(connection, new JdbcDataSourceConnectionFactory(SqlServerDatabaseVendor.INSTANCE, (DataSource)this));
        return connection;
    }

    // 同上，并带上user名和密碼。
    public Connection getConnection(String user, String password) throws Exception {
        Connection connection = Weaver.callOriginal();
        // Unlike the no-argument overload, the caller's user and password are passed to the
        // factory.
        JdbcFactory.putConnectionFactory(connection, new JdbcDataSourceConnectionFactory(SqlServerDatabaseVendor.INSTANCE, (DataSource)this, user, password));
        return connection;
    }
}
