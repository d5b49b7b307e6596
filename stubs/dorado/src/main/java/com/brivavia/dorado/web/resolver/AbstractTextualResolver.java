/* Stand-in for Dorado's AbstractTextualResolver: answers a request with UTF-8 text that a subclass writes. */
package com.brivavia.dorado.web.resolver;

import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractTextualResolver {
    public void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writeText(request, writer);
        writer.flush();
    }

    protected abstract void writeText(HttpServletRequest request, Writer writer) throws Exception;
}
