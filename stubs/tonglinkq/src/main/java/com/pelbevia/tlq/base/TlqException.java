/* Stand-in for TongLinkQ's TlqException: a put or get that failed. */
package com.pelbevia.tlq.base;

public class TlqException extends Exception {
    public TlqException(String message) {
        super(message);
    }
}
