/* Stand-in for the agent's core: per-thread transactions, async hand-over and the facade's calls. */
package com.blueware.monitor.core;

import com.blueware.monitor.bridge.Agent;
import com.blueware.monitor.bridge.AsyncApi;
import com.blueware.monitor.bridge.PrivateApi;
import com.blueware.monitor.bridge.Tuple;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * The in-memory core. Each thread has at most one transaction and a stack of traced methods.
 * Public members serve the bridge and the API facade; none of them throws.
 */
public final class Core
{
    static final String SCRIPT = "<script type=\"text/javascript\">window.BLUEWARE_AGENT=true;</script>";
    static final Log LOG = new Log();
    static final Tx NOOP_TX = new Tx(true, null);
    static final Tm NOOP_TM = new Tm(NOOP_TX, "", false, null);
    private static final AgentImpl AGENT = new AgentImpl();
    private static final PrivateImpl PRIVATE = new PrivateImpl();
    private static final ThreadLocal<State> STATE = new ThreadLocal<State>();
    private static final WeakIdentityMap<Tx> ACTIVITIES = new WeakIdentityMap<Tx>();
    private static final WeakIdentityMap<Tx> SUSPENDED = new WeakIdentityMap<Tx>();
    private static final WeakIdentityMap<Tx> OWNERS = new WeakIdentityMap<Tx>();

    private Core()
    {
    }

    /** A thread's transaction and traced methods; held: the thread holds tx for a request. */
    static final class State
    {
        Tx tx;
        boolean held;
        final ArrayList<Tm> stack = new ArrayList<Tm>();

        Tm top()
        {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        boolean runs(Tx t)
        {
            for (Tm m : stack)
                if (m.tx == t)
                    return true;
            return false;
        }
    }

    public static Agent agent()
    {
        return AGENT;
    }

    public static AsyncApi asyncApi()
    {
        return AGENT;
    }

    public static PrivateApi privateApi()
    {
        return PRIVATE;
    }

    static State state()
    {
        State s = STATE.get();
        if (s == null)
            STATE.set(s = new State());
        return s;
    }

    static Tx current()
    {
        Tx t = state().tx;
        return t == null ? NOOP_TX : t;
    }

    static Tm tracedMethod(Tx t)
    {
        Tm top = state().top();
        return t != null && top != null && top.tx == t ? top : NOOP_TM;
    }

    static Tx enterTransaction()
    {
        State s = state();
        if (s.tx == null)
        {
            s.tx = new Tx(false, null);
            s.tx.hold();
            s.held = true;
        }
        return s.tx;
    }

    static void requestDestroyed(Tx t)
    {
        State s = state();
        if (t.noop || s.tx != t)
            return;
        boolean held = s.held;
        s.held = false;
        if (!s.runs(t))
            s.tx = null;
        if (held)
            t.release();
    }

    /** Makes t the thread's transaction; the traced methods of the one it replaces move to t. */
    private static void adopt(State s, Tx t)
    {
        Tx old = s.tx;
        if (old != null && old != t)
        {
            for (Tm m : s.stack)
            {
                if (m.tx != old)
                    continue;
                m.tx = t;
                if (m.parent == null)
                    t.hold();
            }
            old.drop();
            s.held = false;
        }
        s.tx = t;
    }

    static void registerActivity(Object key, Tx t)
    {
        if (key == null)
            return;
        t.hold();
        Tx previous = ACTIVITIES.put(key, t);
        if (previous != null)
            previous.release();
    }

    static void startActivity(Object key)
    {
        Tx t = ACTIVITIES.remove(key);
        if (t == null)
            return;
        adopt(state(), t);
        t.release();
    }

    static void suspend(Object context)
    {
        State s = state();
        Tx t = s.tx;
        if (t == null || context == null)
            return;
        OWNERS.put(context, t);
        if (!t.completed && SUSPENDED.get(context) != t)
        {
            t.hold();
            Tx previous = SUSPENDED.put(context, t);
            if (previous != null)
                previous.release();
        }
        s.tx = null;
        if (s.held)
        {
            s.held = false;
            t.release();
        }
    }

    static void resume(Object context)
    {
        Tx t = SUSPENDED.remove(context);
        if (t == null)
            return;
        State s = state();
        if (s.tx == t && s.held)
        {
            t.release();
            return;
        }
        adopt(s, t);
        s.held = true;
    }

    static void complete(Object context)
    {
        Tx t = SUSPENDED.remove(context);
        if (t != null)
            t.release();
        else if ((t = OWNERS.get(context)) != null)
            t.completed = true;
    }

    static String join(String first, String[] parts)
    {
        StringBuilder b = new StringBuilder(first == null ? "" : first);
        boolean any = first != null;
        for (int i = 0; parts != null && i < parts.length; i++, any = true)
            b.append(any ? "/" : "").append(parts[i]);
        return b.toString();
    }

    static String describe(Throwable t)
    {
        return t == null ? null : t.getClass().getName() + ": " + t.getMessage();
    }

    public static void noticeError(Throwable t)
    {
        current().noticeError(describe(t));
    }

    public static void noticeError(String message)
    {
        current().noticeError(message);
    }

    public static void addCustomParameter(String key, String value)
    {
        Tx t = current();
        if (!t.noop && key != null)
            t.params.put(key, value);
    }

    /** Records one JDBC statement in the thread's transaction. */
    public static void addSql(String entry)
    {
        Tx t = current();
        if (!t.noop)
            t.sql.add(entry);
    }

    /**
     * Inserts {@link #SCRIPT} after the first {@code <head>} within {@code content[off, off+len)}, once
     * per web transaction. Bytes are read as ISO-8859-1, which keeps any ASCII-compatible encoding.
     *
     * @param content a byte[], char[] or String.
     * @return the new content and the inserted length, or the content and 0.
     */
    @SuppressWarnings("unchecked")
    public static <T> Tuple<T, Integer> insertScript(int off, int len, T content)
    {
        try
        {
            String text = content instanceof String ? (String) content
                    : content instanceof char[] ? new String((char[]) content)
                    : content instanceof byte[] ? new String((byte[]) content, StandardCharsets.ISO_8859_1) : null;
            Tx t = current();
            int at = !t.web || text == null || off < 0 || len < 0 || off + len > text.length() ? -1
                    : afterHead(text, off, off + len);
            if (at < 0 || !t.claimScript())
                return new Tuple<T, Integer>(content, 0);
            String out = text.substring(0, at) + SCRIPT + text.substring(at);
            Object result = content instanceof String ? out
                    : content instanceof char[] ? out.toCharArray() : out.getBytes(StandardCharsets.ISO_8859_1);
            return new Tuple<T, Integer>((T) result, SCRIPT.length());
        }
        catch (Throwable e)
        {
            LOG.log(Level.FINE, e, "script insertion failed");
            return new Tuple<T, Integer>(content, 0);
        }
    }

    /** @return the index after the first {@code <head>} or {@code <head ...>} in [from, to), or -1. */
    private static int afterHead(String text, int from, int to)
    {
        for (int i = from; i + 5 < to; i++)
        {
            char c = text.charAt(i + 5);
            if (text.regionMatches(true, i, "<head", 0, 5) && (c == '>' || Character.isWhitespace(c)))
            {
                int end = text.indexOf('>', i + 5);
                return end >= 0 && end < to ? end + 1 : -1;
            }
        }
        return -1;
    }
}
