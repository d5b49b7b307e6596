/* Stand-in for WebLogic's servlet output stream: sends the headers before the first bytes, then the body through a ChunkOutputWrapper. */
package weblogic.servlet.internal;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class ServletOutputStreamImpl extends ServletOutputStream {
    private final ServletResponseImpl response;
    private final ChunkOutputWrapper out;
    private boolean headersSent;

    ServletOutputStreamImpl(ServletResponseImpl response, OutputStream body) {
        this.response = response;
        out = new ChunkOutputWrapper(body, response.getCharacterEncoding());
    }

    /** Sends the status line and the headers: the response is committed. */
    void sendHeaders() throws IOException {
        response.getResponse().flushBuffer();
    }

    private void beforeBody() throws IOException {
        if (!headersSent) {
            headersSent = true;
            sendHeaders();
        }
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        beforeBody();
        out.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void print(String s) throws IOException {
        beforeBody();
        out.print(s);
    }

    void write(char[] chars, int off, int len) throws IOException {
        beforeBody();
        out.write(chars, off, len);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setWriteListener(WriteListener listener) {
        // Always throws, unlike the Servlet API, which throws IllegalStateException only outside
        // async or upgraded requests.
        throw new UnsupportedOperationException("blocking output only");
    }
}
