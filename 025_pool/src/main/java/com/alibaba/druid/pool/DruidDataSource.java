/*
 * Wraps Druid's pooled-connection lookup so each connection it returns is paired with a factory
 * holding its database vendor, this data source and its URL, which are all taken from the URL.
 */
package com.alibaba.druid.pool;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.database.JdbcDataSourceConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.bridge.database.JdbcUtils;

import java.sql.SQLException;
import java.util.logging.Level;

import javax.sql.DataSource;

@Weave
public abstract class DruidDataSource {

    public DruidPooledConnection getConnection(long maxWaitMillis) throws SQLException {
        // The connection comes from the intercepted method's own body before anything is paired
        // with it.
        DruidPooledConnection connection = Weaver.callOriginal();
        
        try {
            JdbcFactory.putConnectionFactory(connection,new JdbcDataSourceConnectionFactory(JdbcUtils.getDbVendor(getUrl()),(DataSource)this, getUrl()));
        } catch (Throwable e) {
            // Any failure while pairing is logged at FINE and dropped, so the caller still
            // receives the connection.
            AgentBridge.getAgent().getLogger().log(java.util.logging.Level.FINE, e, "DruidDataSource getConnection exception");
        }
            
        return connection;
    }

    /**
     * Declared abstract only so the woven code can read the data source's URL.
     */
    public abstract String getUrl();
}
