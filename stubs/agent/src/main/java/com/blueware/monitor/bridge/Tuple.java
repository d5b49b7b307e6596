/* Stand-in for the agent's bridge: a pair of values. */
package com.blueware.monitor.bridge;

/**
 * An immutable pair.
 */
public final class Tuple<L, R>
{
    private final L left;
    private final R right;

    public Tuple(L left, R right)
    {
        this.left = left;
        this.right = right;
    }

    public L getLeft()
    {
        return left;
    }

    public R getRight()
    {
        return right;
    }
}
