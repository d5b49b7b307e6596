/*
 * Hooks into every subclass of the PostgreSQL base data source: after the original
 * getConnection(user, password) body runs, the returned connection is registered with a PostgreSQL
 * connection factory built on this data source.
 */
package org.postgresql.ds.common;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.database.JdbcDataSourceConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.bridge.database.vendor.PostgreSQLDatabaseVendor;

import java.sql.Connection;

import javax.sql.DataSource;

@Weave(type = MatchType.BaseClass)
public abstract class BaseDataSource {

    public Connection getConnection(String user, String password) throws Exception {
        Connection connection = Weaver.callOriginal();
        // Registration happens only when the instance also implements DataSource; otherwise the
        // connection is returned unregistered.
        if (this instanceof DataSource) JdbcFactory.putConnectionFactory(connection, new JdbcDataSourceConnectionFactory(PostgreSQLDatabaseVendor.INSTANCE, (DataSource) this));
        return connection;
    }
}
