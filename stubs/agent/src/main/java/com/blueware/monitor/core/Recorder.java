/* Stand-in for the agent's core: keeps and prints the ended transactions. */
package com.blueware.monitor.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The transactions that ended and were not ignored, in the order they ended.
 */
public final class Recorder
{
    private static final List<TransactionRecord> ENDED =
            Collections.synchronizedList(new ArrayList<TransactionRecord>());

    private Recorder()
    {
    }

    /**
     * @return the live synchronized list of ended transactions; callers may clear it.
     */
    public static List<TransactionRecord> ended()
    {
        return ENDED;
    }

    static void add(TransactionRecord record)
    {
        System.err.println(record);
        ENDED.add(record);
    }
}
