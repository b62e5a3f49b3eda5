/*
 * Checks null-safe ordering, where null sorts before any value, and hashing, where null hashes to
 * 0.
 */
package hu.evmetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.evmetia.enums.Move;

import org.junit.Test;

/**
 * Null safe compare and hashCode.
 */
public class NullSafeTest {

	@Test
	public void nullsSortFirstAndChainedCompareKeepsEarlierResult() {
		assertTrue(NullSafe.compare(null, 5) < 0);
		assertTrue(NullSafe.compare(5, null) > 0);
		assertEquals(0, NullSafe.compare(null, null));
		assertTrue(NullSafe.compare("a", "b") < 0);
		// The three-argument form returns an earlier nonzero result unchanged and compares the
		// pair only when it is 0: 3 stays 3, while 0 with "b" and "a" turns positive.
		assertEquals(3, NullSafe.compare(3, "a", "b"));
		assertTrue(NullSafe.compare(0, "b", "a") > 0);
	}

	@Test
	public void hashCodeOfNullEnumAndObject() {
		assertEquals(0, NullSafe.hashCode(null));
		assertEquals("LEFT".hashCode(), NullSafe.hashCode(Move.LEFT));
		assertEquals(Long.valueOf(9).hashCode(), NullSafe.hashCode(9L));
	}

}
