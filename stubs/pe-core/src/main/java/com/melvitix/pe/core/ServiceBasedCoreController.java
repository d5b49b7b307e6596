/* Stand-in for PE's ServiceBasedCoreController: runs a context's transaction by its service. */
package com.melvitix.pe.core;

public class ServiceBasedCoreController {
	private final Service service;

	public ServiceBasedCoreController(Service service) {
		this.service = service;
	}

	public void execute(Context context) throws PeException {
		if (context.getData("_TransactionId") == null) {
			throw new PeException("no _TransactionId");
		}
		service.execute(context);
	}
}
