/*
 * Checks parsing of strings into Double, Integer and Long, which gives null or the supplied
 * default when the text does not parse.
 */
package hu.evmetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * String to number conversion, with defaults on parse failures.
 */
public class NumberConvertTest {

	@Test
	public void parsesOrFallsBackToDefault() {
		assertEquals(Double.valueOf(1.5), NumberConvert.doubleValue(" 1.5 "));
		assertEquals(Double.valueOf(2), NumberConvert.doubleValue(null, 2.0));
		assertEquals(Integer.valueOf(-12), NumberConvert.intValue("-12"));
		// Spaces around the number are accepted for a double but give null for an integer.
		// "2147483648" overflows int, so the default 7 comes back, while the same text fits a
		// long.
		assertNull(NumberConvert.intValue(" 5"));
		assertEquals(Integer.valueOf(7), NumberConvert.intValue("2147483648", 7));
		assertEquals(Long.valueOf(2147483648L), NumberConvert.longValue("2147483648"));
		assertEquals(Long.valueOf(3), NumberConvert.longValue("1.0", 3L));
	}

}
