/* Stand-in for talvazo spark's SparkMarshalException: an object that could not be (un)marshalled. */
package com.talvazo.ejb.spark;

public class SparkMarshalException extends Exception {
    public SparkMarshalException(String message) {
        super(message);
    }
}
