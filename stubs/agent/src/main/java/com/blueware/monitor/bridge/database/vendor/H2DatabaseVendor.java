/* Stand-in for the agent's bridge: the H2 database vendor. */
package com.blueware.monitor.bridge.database.vendor;

import com.blueware.monitor.bridge.database.DatabaseVendor;

public final class H2DatabaseVendor extends DatabaseVendor
{
    public static final H2DatabaseVendor INSTANCE = new H2DatabaseVendor();

    private H2DatabaseVendor()
    {
        super("H2");
    }
}
