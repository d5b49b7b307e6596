/* Stand-in for the agent's bridge: JDBC helpers. */
package com.blueware.monitor.bridge.database;

import com.blueware.monitor.bridge.database.vendor.H2DatabaseVendor;
import com.blueware.monitor.bridge.database.vendor.MySQLDatabaseVendor;
import com.blueware.monitor.bridge.database.vendor.OracleDatabaseVendor;
import com.blueware.monitor.bridge.database.vendor.PostgreSQLDatabaseVendor;
import com.blueware.monitor.bridge.database.vendor.SqlServerDatabaseVendor;
import com.blueware.monitor.bridge.database.vendor.UnknownDatabaseVendor;

import java.util.Locale;

/**
 * Maps JDBC URLs to vendors.
 */
public final class JdbcUtils
{
    private JdbcUtils()
    {
    }

    /**
     * @param url any JDBC URL, or null.
     * @return the vendor the URL names, or the unknown vendor "JDBC"; never null.
     */
    public static DatabaseVendor getDbVendor(String url)
    {
        String u = url == null ? "" : url.toLowerCase(Locale.ROOT);
        if (u.startsWith("jdbc:mysql:") || u.startsWith("jdbc:mariadb:"))
            return MySQLDatabaseVendor.INSTANCE;
        if (u.startsWith("jdbc:postgresql:"))
            return PostgreSQLDatabaseVendor.INSTANCE;
        if (u.startsWith("jdbc:sqlserver:") || u.startsWith("jdbc:jtds:sqlserver:"))
            return SqlServerDatabaseVendor.INSTANCE;
        if (u.startsWith("jdbc:h2:"))
            return H2DatabaseVendor.INSTANCE;
        if (u.startsWith("jdbc:oracle:"))
            return OracleDatabaseVendor.INSTANCE;
        return UnknownDatabaseVendor.INSTANCE;
    }
}
