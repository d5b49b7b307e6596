/*
 * Weaves into Undertow's servlet print writer so that the String and char[] write overloads pass
 * their text through insertScript before the original write runs. When the inserted count is
 * positive, both the argument and len are replaced. Any Throwable, including one from a null
 * result, is logged at FINEST, and the write still proceeds with the arguments it was given.
 */
package io.undertow.servlet.spec;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;

import java.util.logging.Level;

@Weave
public class ServletPrintWriter {

    public void write(String s, int off, int len) {
        try {
            // Inject the monitoring script; the right side is the number of inserted characters
            Tuple<String, Integer> result = OneApm.insertScript(off, len, s);
            if (result.getRight() > 0) {
                s = result.getLeft();
                len += result.getRight();
            }
        } catch (Throwable th) {
            OneApm.getAgent().getLogger().log(Level.FINEST,
                    "insert script failed: ", new Object[]{th.getMessage()});
        }
        Weaver.callOriginal();
    }

    public void write(char[] buf, int off, int len) {
        try {
            Tuple<char[], Integer> result = OneApm.insertScript(off, len, buf);
            if (result.getRight() > 0) {
                buf = result.getLeft();
                // This mirrors the String overload. With off 5, len 10 and 3 characters inserted,
                // len becomes 13 while off stays 5.
                len += result.getRight();
            }
        } catch (Throwable th) {
            OneApm.getAgent().getLogger().log(Level.FINEST,
                    "insert script failed: ", new Object[]{th.getMessage()});
        }
        Weaver.callOriginal();
    }
}
