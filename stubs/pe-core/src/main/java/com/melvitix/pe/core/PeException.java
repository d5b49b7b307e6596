/* Stand-in for PE's PeException: a transaction that failed. */
package com.melvitix.pe.core;

public class PeException extends Exception {
	public PeException(String message) {
		super(message);
	}
}
