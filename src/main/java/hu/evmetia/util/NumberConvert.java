package hu.evmetia.util;

/**
 * The class contains methods for {@code String} to number conversion.
 */
public final class NumberConvert {

	/**
	 * The singleton instance of the class.
	 */
	public static final NumberConvert INSTANCE = new NumberConvert();

	/**
	 * The constructor of the class.
	 */
	private NumberConvert() {
		// nothing to do
	} // NumberConvert()

	/**
	 * Parses the given string to a {@code Double} object.<br>
	 * 
	 * If it catches an exception return a null value.
	 * 
	 * @param doubleString
	 *            the string to be parsed.
	 * 
	 * @return the {@code Double} object with the given {@code String}, or null value.
	 */
	public static Double doubleValue(String doubleString) {
		// Returns null on failure, so callers must check before unboxing.
		return doubleValue(doubleString, null);
	} // doubleValue()

	/**
	 * Parses the given string to a {@code Double} object.<br>
	 * 
	 * If it catches an exception return the given default value.
	 * 
	 * @param doubleString
	 *            the string to be parsed.
	 * 
	 * @param defaultValue
	 *            the default value.
	 * 
	 * @return the {@code Double} object with the given {@code String}, or default value.
	 */
	public static Double doubleValue(String doubleString, Double defaultValue) {
		// Any failure, including a null string, leaves the default in place. Double.parseDouble
		// throws NullPointerException on null, and the catch takes that too.
		try {
			// parseDouble ignores surrounding whitespace, so " 1.5 " gives 1.5.
			defaultValue = Double.parseDouble(doubleString);
		}
		catch (Exception e) {
			// nothing to do
		}
		return defaultValue;
	} // doubleValue()

	/**
	 * Parses the given string to an {@code Integer} object.<br>
	 * 
	 * If it catches an exception return a null value.
	 * 
	 * @param intString
	 *            the string to be parsed.
	 * 
	 * @return the {@code Integer} object with the given {@code String}, or null value.
	 */
	public static Integer intValue(String intString) {
		// Returns null on failure, so callers must check before unboxing.
		return intValue(intString, null);
	} // intValue()

	/**
	 * Parses the given string to an {@code Integer} object.<br>
	 * 
	 * If it catches an exception return the given default value.
	 * 
	 * @param intString
	 *            the string to be parsed.
	 * 
	 * @param defaultValue
	 *            the default value.
	 * 
	 * @return the {@code Integer} object with the given {@code String}, or default value.
	 */
	public static Integer intValue(String intString, Integer defaultValue) {
		try {
			// parseInt does not trim, so " 5" gives the default. Values out of int range such as
			// "2147483648" and decimals such as "1.0" also give the default.
			defaultValue = Integer.parseInt(intString);
		}
		catch (Exception e) {
			// nothing to do
		}
		return defaultValue;
	} // intValue()

	/**
	 * Parses the given string to a {@code Long} object.<br>
	 * 
	 * If it catches an exception return a null value.
	 * 
	 * @param longString
	 *            the string to be parsed.
	 * 
	 * @return the {@code Long} object with the given {@code String}, or null value.
	 */
	public static Long longValue(String longString) {
		// Returns null on failure, so callers must check before unboxing.
		return longValue(longString, null);
	} // longValue()

	/**
	 * Parses the given string to a {@code Long} object.<br>
	 * 
	 * If it catches an exception return the given default value.
	 * 
	 * @param longString
	 *            the string to be parsed.
	 * 
	 * @param defaultValue
	 *            the default value.
	 * 
	 * @return the {@code Long} object with the given {@code String}, or default value.
	 */
	public static Long longValue(String longString, Long defaultValue) {
		try {
			// Values outside the long range, or with a decimal point such as "1.0", give the
			// default.
			defaultValue = Long.parseLong(longString);
		}
		catch (Exception e) {
			// nothing to do
		}
		return defaultValue;
	} // longValue()

} // NumberConvert
