/* Stand-in for the agent's bridge: a database vendor, named as in metric names. */
package com.blueware.monitor.bridge.database;

/**
 * A database product, such as "MySQL".
 */
public abstract class DatabaseVendor
{
    private final String name;

    protected DatabaseVendor(String name)
    {
        this.name = name;
    }

    /**
     * @return the vendor's name as it appears in metric names.
     */
    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
