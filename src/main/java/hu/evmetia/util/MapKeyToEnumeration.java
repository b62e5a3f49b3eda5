package hu.evmetia.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The {@code MapKeyToEnumeration} class implements the Enumeration and delivers the Map keys.
 */
public class MapKeyToEnumeration implements Enumeration {

	/**
	 * The map's keys iterator.
	 */
	private final Iterator mapIterator;

	/**
	 * Constructs a new {@code MapKeyToEnumeration} instance with the given map.
	 * 
	 * @param map
	 *            the map.
	 */
	public MapKeyToEnumeration(Map map) {
		// A null map gives an empty enumeration instead of failing on the first call.
		if (map == null) {
			mapIterator = new HashMap().keySet().iterator();
		}
		else {
			// Keys come in the map's own key set order. The map itself is used, not a copy.
			mapIterator = map.keySet().iterator();
		}
	} // MapKeyToEnumeration()

	/**
	 * Tests if this enumeration contains more elements.
	 * 
	 * @return {@code true} if this enumeration object contains more elements; {@code false} otherwise.
	 */
	@Override
	public final boolean hasMoreElements() {
		return mapIterator.hasNext();
	} // hasMoreElements()

	/**
	 * Returns the next element of this enumeration if this enumeration object has at least one more element to provide.
	 * 
	 * @return the next element of this enumeration.
	 */
	@Override
	public final Object nextElement() {
		// Throws NoSuchElementException once the keys are exhausted, as the iterator does.
		return mapIterator.next();
	} // nextElement()

} // MapKeyToEnumeration
