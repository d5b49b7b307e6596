package org.postgresql.ds.common;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.database.JdbcDataSourceConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.bridge.database.vendor.PostgreSQLDatabaseVendor;

import java.sql.Connection;

@Weave(type = MatchType.BaseClass) public abstract class BaseDataSource {

    public Connection getConnection(String user, String password) throws Exception {

        // Runs the original method first; if it throws, no connection factory is registered.
        final Connection connection = Weaver.callOriginal();

        // Only where the woven subclass is a javax.sql.DataSource: pgjdbc's pooled and XA data
        // sources reach here too without being one.
        if (this instanceof javax.sql.DataSource) JdbcFactory.putConnectionFactory(connection,
                new JdbcDataSourceConnectionFactory(PostgreSQLDatabaseVendor.INSTANCE, (javax.sql.DataSource) this, user, password));

        return connection;
    }
}
