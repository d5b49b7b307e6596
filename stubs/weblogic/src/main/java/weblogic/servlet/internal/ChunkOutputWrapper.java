/* Stand-in for WebLogic's chunk output: writes a response body's bytes and text (in the response's encoding). */
package weblogic.servlet.internal;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkOutputWrapper {
    private final OutputStream out;
    private final String encoding;

    ChunkOutputWrapper(OutputStream out, String encoding) {
        this.out = out;
        this.encoding = encoding;
    }

    public void write(byte[] content, int offset, int length) throws IOException {
        out.write(content, offset, length);
    }

    public void print(String s) throws IOException {
        text(String.valueOf(s));
    }

    public void write(char[] content, int offset, int length) throws IOException {
        text(new String(content, offset, length));
    }

    public void write(char[] content) throws IOException {
        text(new String(content));
    }

    private void text(String s) throws IOException {
        byte[] bytes = s.getBytes(encoding);
        out.write(bytes, 0, bytes.length);
    }
}
