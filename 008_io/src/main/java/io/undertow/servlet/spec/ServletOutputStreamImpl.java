/*
 * Weaves into Undertow's servlet output stream. Each write(byte[], int, int) first hands its bytes
 * to insertScript. When the returned count is positive, the buffer and the length are replaced
 * before the original write runs.
 */
package io.undertow.servlet.spec;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public class ServletOutputStreamImpl {

    public void write(byte[] b, int off, int len) throws IOException {
        try {
            // Inject the monitoring script; the right side is the number of inserted bytes
            Tuple<byte[], Integer> result = OneApm.insertScript(off, len, b);
            if (result.getRight() > 0) {
                b = result.getLeft();
                // off is left as it is and len grows by the inserted count. For example, off 0 and
                // len 100 with 20 bytes inserted gives len 120.
                len += result.getRight();
            }
        } catch (Throwable th) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "insert script failed: {0}", new Object[]{th.getMessage()});
        }
        Weaver.callOriginal();
    }
}
