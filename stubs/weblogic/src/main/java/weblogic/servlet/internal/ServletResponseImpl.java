/* Stand-in for WebLogic's servlet response: Jetty's response, whose body goes through WebLogic's output stream. */
package weblogic.servlet.internal;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ServletResponseImpl extends HttpServletResponseWrapper {
    private ServletOutputStreamImpl output;
    private PrintWriter writer;

    public ServletResponseImpl(HttpServletResponse response) {
        super(response);
    }

    @Override
    public synchronized ServletOutputStreamImpl getOutputStream() throws IOException {
        if (output == null) {
            output = new ServletOutputStreamImpl(this, super.getOutputStream());
        }
        return output;
    }

    /** A writer whose characters go to the output stream unbuffered. */
    @Override
    public synchronized PrintWriter getWriter() throws IOException {
        // Both this and getOutputStream may be used, unlike the Servlet API's
        // IllegalStateException.
        if (writer == null) {
            final ServletOutputStreamImpl out = getOutputStream();
            writer = new PrintWriter(new Writer() {
                @Override
                public void write(char[] chars, int off, int len) throws IOException {
                    out.write(chars, off, len);
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
        return writer;
    }
}
