/*
 * Weaves into the connector's output buffer so that each char, String or byte write first hands
 * its data to the agent's script insertion. When insertion reports a positive growth count, the
 * returned data and a widened length replace the parameters before the original write runs. If the
 * response declares a content length, that length is raised to match. Any failure during insertion
 * is logged at FINEST and the write still goes ahead.
 */
package org.apache.catalina.connector;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;

import java.io.IOException;
import java.util.logging.Level;

import org.apache.coyote.Response;

/**
 * Injects the agent script into the response output before the original write runs,
 * adjusting the declared content length when one is set.
 */
@Weave(type = MatchType.ExactClass)
public abstract class OutputBuffer {

    /**
     * The content-length change subtracts the encoded size of the original array, so it must be
     * computed before content is reassigned below.
     */
    public void write(char content[], int off, int length) throws IOException {
        try {
            Tuple<char[], Integer> result = OneApm.insertScript(off, length, content);
            if (result.getRight() > 0) {
                // The declared length grows by the inserted script's size in the response charset.
                if (shouldChangeContentLength())
                    getResponse().setContentLength(getResponse().getContentLength()
                            + new String(result.getLeft()).getBytes(getResponseEncoding()).length
                            - new String(content).getBytes(getResponseEncoding()).length);
                content = result.getLeft();
                length += result.getRight();
            }
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "insert script failed: {0}", e.getMessage());
        }

        // Runs the original write with the current parameter values, so any replaced content and
        // widened length take effect here.
        Weaver.callOriginal();
    }

    public void write(String s, int off, int len) throws IOException {
        try {
            Tuple<String, Integer> result = OneApm.insertScript(off, len, s);
            if (result.getRight() > 0) {
                // The declared length grows by the inserted script's size in the response charset.
                if (shouldChangeContentLength())
                    getResponse().setContentLength(getResponse().getContentLength()
                            + result.getLeft().getBytes(getResponseEncoding()).length
                            - s.getBytes(getResponseEncoding()).length);
                s = result.getLeft();
                len += result.getRight();
            }
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "insert script failed: {0}", e.getMessage());
        }

        // Like the char path, the String path computes the length change from the old string
        // before s is replaced, then defers to the original write.
        Weaver.callOriginal();
    }

    /**
     * For example, a declared length of 1000 with 50 inserted bytes becomes 1050.
     */
    public void write(byte content[], int off, int length) throws IOException {
        try {
            Tuple<byte[], Integer> result = OneApm.insertScript(off, length, content);
            if (result.getRight() > 0) {
                content = result.getLeft();
                length += result.getRight();
                // Bytes need no encoding, so the declared length grows by the inserted count.
                if (shouldChangeContentLength())
                    getResponse().setContentLength(getResponse().getContentLength() + result.getRight());
            }
        } catch (Throwable e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "insert script failed: {0}", e.getMessage());
        }

        Weaver.callOriginal();
    }

    /**
     * Supplied by the woven class; every length and encoding lookup here goes through it.
     */
    public abstract Response getResponse();

    /**
     * Coyote reports -1 when no content length is set, and then no declared length needs to be
     * kept in step.
     */
    private boolean shouldChangeContentLength() {
        return getResponse().getContentLength() > -1;
    }

    /**
     * This charset turns the old and new text into byte counts for the content-length adjustment.
     */
    private String getResponseEncoding() {
        return getResponse().getCharacterEncoding();
    }

}
