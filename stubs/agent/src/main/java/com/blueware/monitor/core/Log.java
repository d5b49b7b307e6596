/* Stand-in for the agent's core: the logger, printing to stderr. */
package com.blueware.monitor.core;

import com.blueware.api.agent.Logger;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Prints {@code [agent] LEVEL message} on stderr for levels at or above the system property
 * {@code blueware.log_level} (default INFO). Never throws.
 */
final class Log implements Logger
{
    @Override
    public boolean isLoggable(Level level)
    {
        Level min = Level.INFO;
        try
        {
            min = Level.parse(System.getProperty("blueware.log_level", "INFO").trim().toUpperCase(Locale.ROOT));
        }
        catch (RuntimeException e)
        {
            // keep INFO
        }
        return level != null && min != Level.OFF && level.intValue() >= min.intValue();
    }

    @Override
    public void log(Level level, String pattern, Object... parts)
    {
        log(level, null, pattern, parts);
    }

    @Override
    public void log(Level level, Throwable t, String pattern, Object... parts)
    {
        if (!isLoggable(level))
            return;
        String message = pattern;
        try
        {
            if (parts != null && parts.length > 0)
                message = MessageFormat.format(pattern, parts);
        }
        catch (RuntimeException e)
        {
            message = pattern + " " + Arrays.toString(parts);
        }
        synchronized (System.err)
        {
            System.err.println("[agent] " + level.getName() + " " + message);
            if (t != null)
                t.printStackTrace(System.err);
        }
    }
}
