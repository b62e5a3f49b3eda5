package hu.evmetia.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * The {@code ListToEnumeration} class implements the Enumeration and delivers the List elements.
 */
public class ListToEnumeration implements Enumeration {

	/**
	 * The list's iterator.
	 */
	private final Iterator listIterator;

	/**
	 * Constructs a new {@code ListToEnumeration} instance with the given list.
	 * 
	 * @param list
	 *            the list.
	 */
	public ListToEnumeration(List list) {
		// A null list gives an empty enumeration instead of failing on the first call.
		if (list == null) {
			listIterator = new ArrayList().iterator();
		}
		else {
			// Iterates the given list itself, not a copy, so later changes to the list show up in
			// the enumeration.
			listIterator = list.iterator();
		}
	} // ListToEnumeration()

	/**
	 * Tests if this enumeration contains more elements.
	 * 
	 * @return {@code true} if this enumeration object contains more elements; {@code false} otherwise.
	 */
	@Override
	public final boolean hasMoreElements() {
		return listIterator.hasNext();
	} // hasMoreElements()

	/**
	 * Returns the next element of this enumeration if this enumeration object has at least one more element to provide.
	 * 
	 * @return the next element of this enumeration.
	 */
	@Override
	public final Object nextElement() {
		// Throws NoSuchElementException once the list is exhausted, as the iterator does.
		return listIterator.next();
	} // nextElement()

} // ListToEnumeration
