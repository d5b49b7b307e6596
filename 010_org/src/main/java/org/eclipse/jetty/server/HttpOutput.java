/*
 * Hooks Jetty's output writes so the agent can insert a script into outgoing byte or string
 * content before the original write runs; if insertion throws, the content is left unchanged.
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
            Tuple<byte[], Integer> result = OneApm.insertScript(off, len, b);
            // A positive count means text was inserted: the buffer is swapped and len grows by
            // that count, e.g. 100 plus 42 inserted gives 142, while off stays the same.
            if(result.getRight() > 0){
                b = result.getLeft();
                len += result.getRight();
            }
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "jetty browser insert error {0} ", e);
        }

		Weaver.callOriginal();
	}

    public void print(String s) throws IOException {
        try {
            Tuple<String, Integer> result =OneApm.insertScript(0, s.length(), s);
            if(result.getRight() > 0){
                s = result.getLeft();
            }
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "jetty browser insert error {0} ", e);
        }
        Weaver.callOriginal();
    }
}
