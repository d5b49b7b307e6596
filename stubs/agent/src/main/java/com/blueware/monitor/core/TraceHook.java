/* Stand-in for the agent's core: the calls the weaver puts around every traced method. */
package com.blueware.monitor.core;

/**
 * Entry and exit of traced methods. Neither method throws.
 */
public final class TraceHook
{
    private TraceHook()
    {
    }

    /**
     * Starts a traced method; a dispatcher starts a transaction when none runs on the thread.
     *
     * @param className the dotted class name.
     * @return the token for {@link #exit}, or null when nothing is traced (no transaction and not a
     *         dispatcher, or inside a leaf).
     */
    public static Object enter(String className, String methodName, boolean dispatcher, boolean leaf)
    {
        try
        {
            Core.State s = Core.state();
            Tm top = s.top();
            if (top != null && top.leaf && top.tx == s.tx || s.tx == null && !dispatcher)
                return null;
            boolean starts = s.tx == null;
            if (starts)
            {
                s.tx = new Tx(false, "OtherTransaction/Java/" + className + "/" + methodName);
                s.tx.started = true;
                s.held = false;
            }
            Tm tm = new Tm(s.tx, "Java/" + className + "/" + methodName, leaf, top != null && top.tx == s.tx ? top : null);
            tm.starts = starts;
            if (tm.parent == null)
                s.tx.hold();
            s.stack.add(tm);
            return tm;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Ends a traced method: its names go to its transaction. The thread's outermost traced method of
     * a transaction also releases it; when it started the transaction, it notices {@code thrown}
     * (non-null when the method threw) too.
     */
    public static void exit(Object token, Throwable thrown)
    {
        try
        {
            if (!(token instanceof Tm))
                return;
            Tm tm = (Tm) token;
            Core.State s = Core.state();
            for (int i = s.stack.lastIndexOf(tm); i >= 0 && s.stack.size() > i; )
                s.stack.remove(s.stack.size() - 1);
            Tx t = tm.tx;
            t.exited(tm);
            if (tm.parent != null)
                return;
            if (tm.starts)
                t.noticeError(Core.describe(thrown));
            if (s.tx == t && !s.held && !s.runs(t))
                s.tx = null;
            t.release();
        }
        catch (Throwable e)
        {
            // the traced method's own outcome stands
        }
    }
}
