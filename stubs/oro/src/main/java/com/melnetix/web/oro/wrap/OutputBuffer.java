/* Stand-in for the melnetix web server's OutputBuffer: the response's writer, which encodes the text in
   the response's character encoding onto its stream. */
package com.melnetix.web.oro.wrap;

import com.melnetix.web.oro.Response;

import java.io.IOException;
import java.io.Writer;

public class OutputBuffer extends Writer {
    private final Response response;

    public OutputBuffer(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public void write(String source, int off, int len) throws IOException {
        response.getOutputStream().write(source.substring(off, off + len).getBytes(response.getCharacterEncoding()));
    }

    public void write(char[] source, int off, int len) throws IOException {
        response.getOutputStream().write(new String(source, off, len).getBytes(response.getCharacterEncoding()));
    }

    public void flush() throws IOException {
        response.getOutputStream().flush();
    }

    public void close() throws IOException {
        response.getOutputStream().close();
    }
}
