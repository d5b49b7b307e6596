/* Stand-in for Oracle Service Bus's single-use source: content on a stream, which can be read once. */
package com.bea.wli.sb.sources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class SingleUseSource implements Source {
    private final InputStream in;

    public SingleUseSource(InputStream in) {
        this.in = in;
    }

    /** Reads what is left of the stream as UTF-8: the whole content the first time, nothing after. */
    @Override
    public String toString() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
