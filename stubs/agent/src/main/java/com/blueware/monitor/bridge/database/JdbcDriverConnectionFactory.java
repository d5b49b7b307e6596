/* Stand-in for the agent's bridge: connections opened through a java.sql.Driver. */
package com.blueware.monitor.bridge.database;

import java.util.Properties;

/**
 * The driver is typed Object so the bridge never links java.sql classes; the user comes from the
 * properties' "user".
 */
public class JdbcDriverConnectionFactory extends ConnectionFactory
{
    public JdbcDriverConnectionFactory(DatabaseVendor vendor, Object driver, String url, Properties info)
    {
        super(vendor, url, info == null ? null : info.getProperty("user"));
    }
}
