package hu.evmetia.util;

import java.util.HashMap;

/**
 * The {@code Params} class stores String key-value pairs.
 */
public class Params extends HashMap<String, String> {

	/**
	 * HashMap is serializable, so this subclass fixes its own version UID.
	 */
	private static final long serialVersionUID = 1L;

}
