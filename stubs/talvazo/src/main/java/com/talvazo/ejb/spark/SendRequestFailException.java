/* Stand-in for talvazo spark's SendRequestFailException: a call that did not reach the server. */
package com.talvazo.ejb.spark;

public class SendRequestFailException extends Exception {
    public SendRequestFailException(String message) {
        super(message);
    }
}
