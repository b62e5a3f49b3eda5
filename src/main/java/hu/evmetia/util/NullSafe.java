package hu.evmetia.util;

/**
 * The class contains {@code null} safe comparison and hash code methods.
 */
public final class NullSafe {

	/**
	 * The singleton instance of the class.
	 */
	public static final NullSafe INSTANCE = new NullSafe();

	/**
	 * The constructor.
	 */
	private NullSafe() {
		// nothing to do
	} // NullSafe()

	/**
	 * Compares two given objects {@code null} safe.<br>
	 * 
	 * Returns zero if both are equal, a negative value if the first one is {@code null} or ascending, a positive value if the second one is {@code null} or ascending.
	 * 
	 * @param object
	 *            the first {@code Comparable} object.
	 * 
	 * @param other
	 *            the second {@code Comparable} object.
	 * 
	 * @return Zero if both are equal, a negative value if the first one is {@code null} or ascending, a positive value if the second one is {@code null} or ascending.
	 */
	public static int compare(Comparable object, Comparable other) {
		// null sorts before any non-null value and two nulls are equal. For example, compare(null,
		// 5) is -1, compare(5, null) is +1 and compare(null, null) is 0.
		return object == null ? other == null ? 0 : -1 : other == null ? +1 : object.compareTo(other);
	} // compare()

	/**
	 * Compares two given objects {@code null} safe.<br>
	 * 
	 * Returns the first parameter if it is non-zero, otherwise compares the object and other {@code Comparable} objects {@code null} safe.
	 * 
	 * @param previousResult
	 *            the first parameter.
	 * 
	 * @param object
	 *            the first {@code Comparable} object.
	 * 
	 * @param other
	 *            the second {@code Comparable} object.
	 * 
	 * @return the result of the comparation.
	 */
	public static int compare(int previousResult, Comparable object, Comparable other) {
		// Lets comparisons chain field by field. A non-zero earlier result wins, so
		// compare(compare(a1, b1), a2, b2) looks at a2 and b2 only on a tie.
		return previousResult == 0 ? compare(object, other) : previousResult;
	} // compare()

	/**
	 * Returns the hash code for the given object {@code null} safe.<br>
	 * 
	 * If the given value is {@code null} returns 0, for an enum the hash code of its {@code toString()} result, or the object's {@code hashCode()} method result.
	 * 
	 * @param object
	 *            the object.
	 * 
	 * @return the object's hash code.
	 */
	public static int hashCode(Object object) {
		// Enums hash by their toString() text, so the value is the same in every JVM run, unlike
		// Enum.hashCode(). null is not an Enum, so it falls through to 0.
		return object instanceof Enum ? object.toString().hashCode() : object == null ? 0 : object.hashCode();
	} // hashCode()

} // NullSafe
