/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package hu.evmetia.services.exceptions;

/**
 * The checked {@code ServiceException} thrown when a bean's state is invalid.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(final String message) {
		super(message);
	}

}
