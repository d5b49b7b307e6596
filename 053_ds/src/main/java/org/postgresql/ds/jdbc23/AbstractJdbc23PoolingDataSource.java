/*
 * Hooks the pooling data source's no-argument getConnection so each connection it returns is
 * registered with a PostgreSQL connection factory built on this data source.
 */
package org.postgresql.ds.jdbc23;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.database.JdbcDataSourceConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.bridge.database.vendor.PostgreSQLDatabaseVendor;

import java.sql.Connection;

import javax.sql.DataSource;

@Weave
public abstract class AbstractJdbc23PoolingDataSource {

    public Connection getConnection() throws Exception {
        Connection connection = Weaver.callOriginal();
        // The cast has no instanceof guard, so the instance must implement DataSource or a
        // ClassCastException follows.
        JdbcFactory.putConnectionFactory(connection, new JdbcDataSourceConnectionFactory(PostgreSQLDatabaseVendor.INSTANCE, (DataSource) this));
        return connection;
    }
}
