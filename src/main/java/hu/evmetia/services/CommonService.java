package hu.evmetia.services;

/**
 * The common service class. This class can be use as a base of all other services.
 */
public class CommonService {

	/**
	 * The common service constructor.
	 */
	protected CommonService() {
		// nothing to do
	}

}
