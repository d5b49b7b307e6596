/* Stand-in for the agent's bridge: the Oracle database vendor. */
package com.blueware.monitor.bridge.database.vendor;

import com.blueware.monitor.bridge.database.DatabaseVendor;

public final class OracleDatabaseVendor extends DatabaseVendor
{
    public static final OracleDatabaseVendor INSTANCE = new OracleDatabaseVendor();

    private OracleDatabaseVendor()
    {
        super("Oracle");
    }
}
