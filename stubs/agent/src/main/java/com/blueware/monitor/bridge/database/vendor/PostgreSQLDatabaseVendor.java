/* Stand-in for the agent's bridge: the PostgreSQL database vendor. */
package com.blueware.monitor.bridge.database.vendor;

import com.blueware.monitor.bridge.database.DatabaseVendor;

public final class PostgreSQLDatabaseVendor extends DatabaseVendor
{
    public static final PostgreSQLDatabaseVendor INSTANCE = new PostgreSQLDatabaseVendor();

    private PostgreSQLDatabaseVendor()
    {
        super("PostgreSQL");
    }
}
