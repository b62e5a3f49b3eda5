package hu.evmetia.services.exceptions;

/**
 * The {@code WrongAttributeException} thrown when a service invokes with an wrong request attribute.
 */
public class WrongAttributeException extends ServiceRuntimeException {

	/**
	 * A fixed serial version UID. Keep it so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -4271644086217287933L;

	public WrongAttributeException() {
		super();
	}

	public WrongAttributeException(final String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause chained for stack traces.
	 */
	public WrongAttributeException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
