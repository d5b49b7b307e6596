/* Stand-in for the melnetix web server's Response: a response's declared length and encoding, and the
   stream its body goes to. */
package com.melnetix.web.oro;

import com.melnetix.web.oro.wrap.OutputBuffer;

import java.io.OutputStream;
import java.io.Writer;

public class Response {
    private final OutputStream out;
    private int contentLength = -1;
    private String characterEncoding = "ISO-8859-1";
    private OutputBuffer writer;

    public Response(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** @return the body's text writer, in the character encoding. */
    public Writer getWriter() {
        if (writer == null) {
            writer = new OutputBuffer(this);
        }
        return writer;
    }

    /** @return the declared length, or -1 when none is. */
    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }
}
