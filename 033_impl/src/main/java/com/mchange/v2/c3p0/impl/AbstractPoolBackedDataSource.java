/*
 * Hooks connection retrieval on pooled data sources: both getConnection variants run the wrapped
 * method, then read the connection's URL and register a connection factory against that connection
 * in JdbcFactory, built from the URL's vendor, this data source and any credentials. Registration
 * failures are logged at FINE and never block returning the connection.
 */
package com.mchange.v2.c3p0.impl;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.database.JdbcDataSourceConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.bridge.database.JdbcUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.sql.DataSource;

/**
 * Matching by base class applies these methods to subclasses as well, not only to this exact
 * class.
 */
@Weave(type = MatchType.BaseClass)
public class AbstractPoolBackedDataSource
{
    public Connection getConnection( ) throws SQLException
    {

        // This must run first because the URL is read from the connection it returns; an
        // SQLException thrown here propagates unchanged.
        Connection connection = Weaver.callOriginal();
        try
        {
            String url = connection.getMetaData().getURL();
            // If the instance is not a DataSource, the resulting ClassCastException is caught
            // below.
            JdbcDataSourceConnectionFactory dataSourceConnectionFactory = new JdbcDataSourceConnectionFactory( JdbcUtils.getDbVendor( url ), (DataSource) this, url );
            JdbcFactory.putConnectionFactory( connection, dataSourceConnectionFactory );
        }
        catch ( Throwable e )
        {

            AgentBridge.getAgent().getLogger().log( Level.FINE, e, "ComboPooledDataSource getConnection exception", new Object[]{ } );
        }
        return connection;
    }

    public Connection getConnection( String username, String password ) throws SQLException
    {
        Connection connection = Weaver.callOriginal();
        try
        {
            String url = connection.getMetaData().getURL();
            // Same as the no-argument variant, except the factory also holds the user name and
            // password.
            JdbcDataSourceConnectionFactory dataSourceConnectionFactory = new JdbcDataSourceConnectionFactory( JdbcUtils.getDbVendor( url ), (DataSource) this, url, username, password );
            JdbcFactory.putConnectionFactory( connection, dataSourceConnectionFactory );
        }
        catch ( Throwable e )
        {
            AgentBridge.getAgent().getLogger().log( Level.FINE, e, "ComboPooledDataSource getConnection exception", new Object[]{ } );
        }
        return connection;
    }

}
