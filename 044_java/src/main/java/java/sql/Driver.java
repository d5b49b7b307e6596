/*
 * Woven into Driver implementations: once the driver's own connect returns, a connection factory
 * holding the URL's vendor, this driver, the URL and the properties is registered against that
 * connection.
 */
package java.sql;

import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.database.JdbcDriverConnectionFactory;
import com.blueware.monitor.bridge.database.JdbcFactory;
import com.blueware.monitor.bridge.database.JdbcUtils;

import java.util.Properties;

@Weave(type = MatchType.Interface)
public class Driver {
    public Connection connect(String url, Properties info)
            throws SQLException {
        Connection connection = Weaver.callOriginal();
        // Registration follows the original call, so a connect that throws registers nothing.
        JdbcFactory.putConnectionFactory(connection, new JdbcDriverConnectionFactory(JdbcUtils.getDbVendor(url), this, url, info));
        return connection;
    }
}
