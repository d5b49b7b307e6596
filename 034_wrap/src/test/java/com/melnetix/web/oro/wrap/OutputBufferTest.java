/*
 * Writes an HTML page through a Response's writer inside a traced method turned into a web
 * transaction, then checks the bytes in the body stream and the content length. There are four
 * runs: whole page or two pieces, each written as a String or as a char array. Each run expects a
 * script tag right after <head> and the declared length raised to match.
 */
package com.melnetix.web.oro.wrap;

import static org.junit.Assert.assertEquals;

import com.blueware.api.agent.Trace;
import com.blueware.monitor.bridge.AgentBridge;
import com.melnetix.web.oro.Response;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import org.junit.Test;

/** Writes a page through the response's writer in a web transaction. */
public class OutputBufferTest {
    static final String PAGE = "<html><head></head><body>hi</body></html>";

    @Test
    public void writesGetTheScriptAndTheDeclaredLengthIsCorrected() throws IOException {
        String expected = PAGE.replace("<head>",
                "<head><script type=\"text/javascript\">window.BLUEWARE_AGENT=true;</script>");
        String[] whole = {PAGE};
        // Index 6 is just after "<html>", so the second write starts with "<head>" and the
        // insertion point falls in the later of the two writes.
        String[] twoPieces = {PAGE.substring(0, 6), PAGE.substring(6)};
        for (String[] pieces : new String[][] {whole, twoPieces}) {
            for (boolean chars : new boolean[] {false, true}) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                Response response = new Response(body);
                // The declared length is the original page's; the check below expects it raised to
                // the length of the page with the script.
                response.setContentLength(PAGE.length());
                write(response.getWriter(), chars, pieces);
                // ISO-8859-1 maps each byte to one char, so for this ASCII page the comparison is
                // byte for byte.
                assertEquals(expected, body.toString("ISO-8859-1"));
                assertEquals(expected.length(), response.getContentLength());
            }
        }
    }

    @Trace(dispatcher = true)
    void write(Writer writer, boolean chars, String[] pieces) throws IOException {
        // The conversion happens before any write, so every piece is written inside a web
        // transaction.
        AgentBridge.getAgent().getTransaction().convertToWebTransaction();
        for (String piece : pieces) {
            if (chars)
                writer.write(piece.toCharArray());
            else
                writer.write(piece);
        }
    }
}
