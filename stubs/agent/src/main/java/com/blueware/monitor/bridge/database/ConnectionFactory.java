/* Stand-in for the agent's bridge: what is known about how a JDBC connection was opened. */
package com.blueware.monitor.bridge.database;

import com.blueware.monitor.bridge.database.vendor.UnknownDatabaseVendor;

/**
 * Vendor, URL and user of the connections it describes.
 */
public abstract class ConnectionFactory
{
    private final DatabaseVendor vendor;
    private final String url;
    private final String user;

    protected ConnectionFactory(DatabaseVendor vendor, String url, String user)
    {
        this.vendor = vendor == null ? UnknownDatabaseVendor.INSTANCE : vendor;
        this.url = url;
        this.user = user;
    }

    public DatabaseVendor getDatabaseVendor()
    {
        return vendor;
    }

    /**
     * @return the JDBC URL, or null when unknown.
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @return the database user, or null when unknown.
     */
    public String getUser()
    {
        return user;
    }
}
