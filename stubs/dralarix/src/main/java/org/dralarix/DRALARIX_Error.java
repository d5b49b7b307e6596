/* Stand-in for DRALARIX's DRALARIX_Error: a call that the server or the transport refused. */
package org.dralarix;

public class DRALARIX_Error extends Exception {
	public DRALARIX_Error(String message) {
		super(message);
	}
}
