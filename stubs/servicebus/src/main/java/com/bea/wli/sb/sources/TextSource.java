/* Stand-in for Oracle Service Bus's text source: content held as text, readable any number of times. */
package com.bea.wli.sb.sources;

public class TextSource implements Source {
    private final String text;

    public TextSource(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
