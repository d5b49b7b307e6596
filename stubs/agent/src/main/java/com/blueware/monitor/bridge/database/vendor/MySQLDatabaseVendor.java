/* Stand-in for the agent's bridge: the MySQL database vendor. */
package com.blueware.monitor.bridge.database.vendor;

import com.blueware.monitor.bridge.database.DatabaseVendor;

public final class MySQLDatabaseVendor extends DatabaseVendor
{
    public static final MySQLDatabaseVendor INSTANCE = new MySQLDatabaseVendor();

    private MySQLDatabaseVendor()
    {
        super("MySQL");
    }
}
