/*
 * Hooks Jetty's output writes so that a script can be inserted into outgoing bytes or strings
 * before the original write runs. Each method asks insertScript for a pair holding new content and
 * an added length. It replaces its arguments only when that length is positive. Any failure is
 * logged at FINER and does not stop the write.
 */
package org.eclipse.jetty.server;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public class HttpOutput {
    
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            Tuple<byte[], Integer> byteTuple = OneApm.insertScript(off, len, b);
            // If the pair's right value is 20 and len was 100, b becomes the returned array and
            // len becomes 120, while off is left as it was.
            if (byteTuple.getRight() > 0) {
                b = byteTuple.getLeft();
                len += byteTuple.getRight();
            }
        } catch (Throwable t) {
            OneApm.getAgent().getLogger().log(Level.FINER, t, "jetty browser insert write(b, off, len) error", new Object[0]);
        }

        Weaver.callOriginal();
    }

    public void write(byte[] b) throws IOException {
        try {
            // There is no length parameter here, so only the array is swapped.
            Tuple<byte[], Integer> byteTuple = OneApm.insertScript(0, b.length, b);
            if (byteTuple.getRight() > 0) {
                b = byteTuple.getLeft();
            }
        } catch (Throwable t) {
            OneApm.getAgent().getLogger().log(Level.FINER, t, "jetty browser insert write(b) error", new Object[0]);
        }

        Weaver.callOriginal();
    }

    public void print(String str) throws IOException {
        try {
            Tuple<String, Integer> stringTuple = OneApm.insertScript(0, str.length(), str);
            if (stringTuple.getRight() > 0) {
                str = stringTuple.getLeft();
            }
        } catch (Throwable t) {
            OneApm.getAgent().getLogger().log(Level.FINER, t, "jetty browser insert print(s) error", new Object[0]);
        }

        Weaver.callOriginal();
    }
}
