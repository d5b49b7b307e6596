/*
 * Hooks Resin's byte write and char print paths so the agent can inject a script into the response
 * body before the original method runs. Both methods follow the same pattern: they ask
 * OneApm.insertScript for a possibly enlarged buffer, adopt it only when something was added, and
 * swallow any failure.
 */
package com.caucho.server.http;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public class ToByteResponseStream {

    public void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            Tuple<byte[],Integer> result = OneApm.insertScript(offset, length, buffer);

            // A zero or negative count leaves the buffer and length untouched, so the offset still
            // indexes the caller's own data.
            if (result.getRight().intValue() > 0) {
                buffer = result.getLeft();
                length += result.getRight().intValue();
            }
        } catch (Throwable t) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + t);
        }

        Weaver.callOriginal();
    }

    public void print(char[] buffer, int offset, int length)
            throws IOException {
        try {
            Tuple<char[],Integer> result = OneApm.insertScript(offset, length, buffer);

            // On the char path the count is in characters, so a length of 40 with 10 added gives
            // 50.
            if (result.getRight().intValue() > 0) {
                buffer = result.getLeft();
                length += result.getRight().intValue();
            }
        } catch (Throwable t) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + t);
        }

        Weaver.callOriginal();
    }
}
