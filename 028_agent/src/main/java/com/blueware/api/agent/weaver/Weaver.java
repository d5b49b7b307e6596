package com.blueware.api.agent.weaver;

/**
 * Calls from weave code into the woven class.
 */
public final class Weaver
{
    /**
     * There are no instances, only static calls.
     */
    private Weaver()
    {
    }

    /**
     * Runs the original method with the parameters' current values. The weaver replaces every call
     * of this method; unwoven, it fails.
     *
     * @return the original method's result.
     */
    public static <T> T callOriginal()
    {
        throw new UnsupportedOperationException("Weaver.callOriginal() runs only in woven code");
    }
}
