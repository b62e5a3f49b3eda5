/*
 * Checks that the list and map-key enumerations return their elements in order and treat a null
 * source as empty.
 */
package hu.evmetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.Test;

/**
 * ListToEnumeration, MapKeyToEnumeration over Params.
 */
public class EnumerationsTest {

	@Test
	public void listElementsInOrderAndNullListEmpty() {
		assertEquals(Arrays.asList("a", "b"), Collections.list(new ListToEnumeration(Arrays.asList("a", "b"))));
		assertFalse(new ListToEnumeration(null).hasMoreElements());
	}

	@Test
	public void mapKeysOfParamsAndNullMapEmpty() {
		Params params = new Params();
		// With a single key, the map's iteration order cannot affect the test, so the first
		// nextElement result is known and none follows.
		params.put("AppCode", "42");
		Enumeration keys = new MapKeyToEnumeration(params);
		assertEquals("AppCode", keys.nextElement());
		assertFalse(keys.hasMoreElements());
		assertFalse(new MapKeyToEnumeration(null).hasMoreElements());
	}

}
