/*
 * An unchecked exception with empty, message-only and cause-carrying constructors; the cause form
 * keeps a wrapped checked exception reachable through getCause.
 */
package hu.evmetia.services.exceptions;

/**
 * The base of the unchecked service exceptions.
 */
public class ServiceRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceRuntimeException() {
		super();
	}

	public ServiceRuntimeException(final String message) {
		super(message);
	}

	public ServiceRuntimeException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
