/*
 * Intercepts username-and-password connection requests on MySQL data sources and records, for each
 * returned connection, a factory holding the MySQL vendor, this data source and those credentials.
 */
package com.mysql.cj.jdbc;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.database.JdbcDataSourceConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.bridge.database.vendor.MySQLDatabaseVendor;

import java.sql.Connection;

import javax.sql.DataSource;

@Weave(type = MatchType.BaseClass)
public abstract class MysqlDataSource {
	
	public Connection getConnection(String username, String password) throws Exception {
		Connection conn = Weaver.callOriginal();
 
		// The factory is registered only after a connection has been obtained, so an exception
		// thrown while getting it skips registration.
		JdbcFactory.putConnectionFactory(conn, new JdbcDataSourceConnectionFactory(MySQLDatabaseVendor.INSTANCE, (DataSource)this, username, password));
		
		return conn; 
	}
	
	abstract public String getUrl();
	
}
