/*
 * Lets an agent splice a script into text passing through the woven buffer's two write overloads
 * before the original write runs. Each overload gets a rewritten source and an added-character
 * count from the agent. When that count is positive, it adjusts the declared content length by the
 * encoded byte difference and swaps in the new source and length. Failures are logged at the
 * finest level, and the original write still runs.
 */
package com.melnetix.web.oro.wrap;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;
import com.melnetix.web.oro.Response;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public abstract class OutputBuffer {

    public void write(String source, int off, int len) throws IOException {
        try {
            Tuple<String, Integer> result = com.blueware.api.agent.OneApm.insertScript(off, len, source);
            // A count of zero or less means nothing was inserted, so the arguments pass through
            // unchanged.
            if (result.getRight() > 0) {
                // Content length grows by the script's encoded size, and only when one was already
                // set, so chunked responses stay unset.
                if (shouldChangeContentLength()) {
                    this.getResponse().setContentLength(this.getResponse().getContentLength()
                            + result.getLeft().getBytes(getResponseEncoding()).length
                            - source.getBytes(getResponseEncoding()).length);
                }
                source = result.getLeft();
                // The count is in characters: 100 chars plus a 40-char script gives 140, so the
                // original write covers the script too.
                len += result.getRight();
            }
        } catch (Throwable e) {
            com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINEST,"insert script failed: {0}", e.getMessage());
        }
        // Runs the buffer's own write with the possibly replaced source and len.
        Weaver.callOriginal();
    }

    /**
     * Same flow as the String overload; the arrays become Strings only to measure their encoded
     * byte sizes.
     */
    public void write(char[] source, int off, int len) throws IOException {
        try {
            Tuple<char[], Integer> result = com.blueware.api.agent.OneApm.insertScript(off, len, source);
            if (result.getRight() > 0) {
                if (shouldChangeContentLength()) {
                    this.getResponse().setContentLength(this.getResponse().getContentLength()
                            + new String(result.getLeft()).getBytes(getResponseEncoding()).length
                            - new String(source).getBytes(getResponseEncoding()).length);
                }
                source = result.getLeft();
                len += result.getRight();
            }
        } catch (Throwable e) {
            com.blueware.api.agent.OneApm.getAgent().getLogger().log(Level.FINEST,"insert script failed: {0}", e.getMessage());
        }
        Weaver.callOriginal();
    }

    public abstract Response getResponse();

    private boolean shouldChangeContentLength() {
        // A length of -1 marks it as unset.
        return this.getResponse().getContentLength() > -1;
    }

    private String getResponseEncoding() {
        return this.getResponse().getCharacterEncoding();
    }

}
