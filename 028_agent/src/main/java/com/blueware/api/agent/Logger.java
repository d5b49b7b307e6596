package com.blueware.api.agent;

import java.util.logging.Level;

/**
 * The agent's logger. Messages are java.text.MessageFormat patterns filled with the arguments.
 */
public interface Logger
{
    /**
     * @param level the level to check.
     * @return true if a message at the given level is logged.
     */
    boolean isLoggable(Level level);

    /**
     * Log a message at the given level.
     *
     * @param level   the level of the message.
     * @param pattern the message pattern.
     * @param parts   the arguments of the pattern.
     */
    void log(Level level, String pattern, Object... parts);

    /**
     * Log a message with a throwable at the given level.
     *
     * @param level   the level of the message.
     * @param t       the throwable to log with the message.
     * @param pattern the message pattern.
     * @param parts   the arguments of the pattern.
     */
    void log(Level level, Throwable t, String pattern, Object... parts);
}
