/* Stand-in for the agent's API facade: static calls that reach the stand-in agent. */
package com.blueware.api.agent;

import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.Tuple;
import com.blueware.monitor.core.Core;

/**
 * The API's static entry points. None of them throws.
 */
public final class OneApm
{
    private OneApm()
    {
    }

    /**
     * @return the agent, the same object as {@link AgentBridge#getAgent()}.
     */
    public static Agent getAgent()
    {
        return AgentBridge.getAgent();
    }

    /**
     * Inserts the browser script after the first {@code <head>} of {@code content[offset, offset+length)},
     * once per web transaction.
     *
     * @return the new content and the number of bytes inserted, or the content and 0.
     */
    public static Tuple<byte[], Integer> insertScript(int offset, int length, byte[] content)
    {
        return Core.insertScript(offset, length, content);
    }

    /**
     * @see #insertScript(int, int, byte[])
     */
    public static Tuple<char[], Integer> insertScript(int offset, int length, char[] content)
    {
        return Core.insertScript(offset, length, content);
    }

    /**
     * @see #insertScript(int, int, byte[])
     */
    public static Tuple<String, Integer> insertScript(int offset, int length, String content)
    {
        return Core.insertScript(offset, length, content);
    }

    public static void noticeError(Throwable throwable)
    {
        Core.noticeError(throwable);
    }

    public static void noticeError(String message)
    {
        Core.noticeError(message);
    }

    public static void addCustomParameter(String key, String value)
    {
        Core.addCustomParameter(key, value);
    }
}
