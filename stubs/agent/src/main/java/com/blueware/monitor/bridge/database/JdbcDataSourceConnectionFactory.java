/* Stand-in for the agent's bridge: connections opened through a javax.sql.DataSource. */
package com.blueware.monitor.bridge.database;

import java.lang.reflect.Method;

/**
 * The data source is typed Object so the bridge never links java.sql classes. URL and user not
 * given are read from the data source's getUrl/getURL and getUser when asked.
 */
public class JdbcDataSourceConnectionFactory extends ConnectionFactory
{
    private final Object dataSource;

    public JdbcDataSourceConnectionFactory(DatabaseVendor vendor, Object dataSource)
    {
        this(vendor, dataSource, null, null, null);
    }

    public JdbcDataSourceConnectionFactory(DatabaseVendor vendor, Object dataSource, String url)
    {
        this(vendor, dataSource, url, null, null);
    }

    public JdbcDataSourceConnectionFactory(DatabaseVendor vendor, Object dataSource, String user, String password)
    {
        this(vendor, dataSource, null, user, password);
    }

    public JdbcDataSourceConnectionFactory(DatabaseVendor vendor, Object dataSource, String url, String user,
            String password)
    {
        super(vendor, url, user);
        this.dataSource = dataSource;
    }

    @Override
    public String getUrl()
    {
        String url = super.getUrl();
        return url != null ? url : read("getUrl", "getURL");
    }

    @Override
    public String getUser()
    {
        String user = super.getUser();
        return user != null ? user : read("getUser");
    }

    private String read(String... getters)
    {
        for (String getter : getters)
        {
            try
            {
                Method m = dataSource.getClass().getMethod(getter);
                Object value = m.invoke(dataSource);
                if (value instanceof String)
                    return (String) value;
            }
            catch (Throwable e)
            {
                // try the next getter
            }
        }
        return null;
    }
}
