/* Stand-in for the agent's bridge: the Microsoft SQL Server database vendor. */
package com.blueware.monitor.bridge.database.vendor;

import com.blueware.monitor.bridge.database.DatabaseVendor;

public final class SqlServerDatabaseVendor extends DatabaseVendor
{
    public static final SqlServerDatabaseVendor INSTANCE = new SqlServerDatabaseVendor();

    private SqlServerDatabaseVendor()
    {
        super("SQLServer");
    }
}
