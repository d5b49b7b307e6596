/* Stand-in for the agent's bridge: the vendor of JDBC URLs no other vendor matches. */
package com.blueware.monitor.bridge.database.vendor;

import com.blueware.monitor.bridge.database.DatabaseVendor;

public final class UnknownDatabaseVendor extends DatabaseVendor
{
    public static final UnknownDatabaseVendor INSTANCE = new UnknownDatabaseVendor();

    private UnknownDatabaseVendor()
    {
        super("JDBC");
    }
}
