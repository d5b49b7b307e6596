/*
 * Hooks Resin's char print and byte write on the char-converting response stream so an agent
 * script can be inserted into the body. The agent's enlarged buffer and length are adopted only
 * when insertion added content. Errors are logged at FINEST and never block output.
 */
package com.caucho.server.http;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public class ToCharResponseStream {

    public void print(char[] buffer, int offset, int length)
            throws IOException {
        try {
            Tuple<char[],Integer> result = OneApm.insertScript(offset, length, buffer);

            if (result.getRight().intValue() > 0) {
                buffer = result.getLeft();
                length += result.getRight().intValue();
            }
        } catch (Throwable t) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + t);
        }

        Weaver.callOriginal();
    }


    public void write(byte[] buf, int offset, int length) throws IOException {
        try {
            Tuple<byte[],Integer> result = OneApm.insertScript(offset, length, buf);

            // Here the count is in bytes, so a length of 512 with 30 added bytes becomes 542 while
            // the offset stays the same.
            if (result.getRight().intValue() > 0) {
                buf = result.getLeft();
                length += result.getRight().intValue();
            }
        } catch (Throwable t) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "resin-4.1.0 insertjs error " + t);
        }

        Weaver.callOriginal();
    }
}
