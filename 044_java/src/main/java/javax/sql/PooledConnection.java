/*
 * Woven into PooledConnection implementations: getConnection returns the pooled connection
 * unchanged, after reading its URL from the connection's metadata and registering a connection
 * factory for it, with null driver and properties because neither is known here.
 */
package javax.sql;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.database.JdbcDriverConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.bridge.database.JdbcUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Matches implementations of the PooledConnection interface, whose connections do not come through
 * Driver.connect and would otherwise have no factory.
 */
@Weave(type = MatchType.Interface)
public class PooledConnection {

	public Connection getConnection() throws SQLException {
		Connection connection = Weaver.callOriginal();
		// Anything thrown while reading metadata or registering is logged at FINER and swallowed,
		// so the caller still receives its connection.
		try {
			String url = connection.getMetaData().getURL();
			JdbcFactory.putConnectionFactory(connection, new JdbcDriverConnectionFactory(JdbcUtils.getDbVendor(url), null,url, null));
		} catch (Throwable t) {
			AgentBridge.getAgent().getLogger().log(Level.FINER, t, "PooledConnection getConnection() exception");
		}
		return connection;
	}

}
