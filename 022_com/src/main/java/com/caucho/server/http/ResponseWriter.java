/*
 * Intercepts char-array and string writes on Resin's ResponseWriter so the agent can splice a
 * script into the outgoing text. Each method swaps in the agent's result when it reports added
 * characters, then delegates to the original write.
 */
package com.caucho.server.http;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;

import java.util.logging.Level;

@Weave
public class ResponseWriter {

    public final void write(char[] buf, int offset, int length) {
        try {
            Tuple<char[], Integer> result = OneApm.insertScript(offset, length, buf);

            // The right value counts the inserted characters. When it is positive, the left value
            // replaces the text and the length grows by that count, so a length of 100 with 20
            // inserted becomes 120 while the offset is unchanged.
            if (result.getRight().intValue() > 0) {
                buf = result.getLeft();
                length += result.getRight().intValue();
            }
        } catch (Throwable t) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + t);
        }

        Weaver.callOriginal();
    }

    public final void write(String s, int off, int len) {
        try {
            Tuple<String,Integer> result = OneApm.insertScript(off, len, s);

            if (result.getRight().intValue() > 0) {
                s = result.getLeft();
                len += result.getRight().intValue();
            }
        } catch (Throwable t) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + t);
        }

        Weaver.callOriginal();
    }
}
