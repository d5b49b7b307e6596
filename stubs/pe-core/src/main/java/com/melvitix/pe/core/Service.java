/* Stand-in for PE's Service: the work a controller runs for a context. */
package com.melvitix.pe.core;

public interface Service {
	void execute(Context context) throws PeException;
}
