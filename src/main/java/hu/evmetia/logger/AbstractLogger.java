/*
 * Sends log calls to a java.util.logging logger fetched by name on every call, so the object
 * stores only that name and stays serializable. Subclasses choose the marker and the class, and a
 * Level constant's ordinal picks the java.util.logging level from LEVELS.
 */
package hu.evmetia.logger;

import java.io.Serializable;

/**
 * Logs through the java.util.logging logger named by the class name, prefixed by the marker and a
 * dot when a marker is given (Tracer logs to "TRACE.<class name>").
 */
public abstract class AbstractLogger implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The java.util.logging levels in the order of the Level constants.
	 */
	private static final java.util.logging.Level[] LEVELS = { java.util.logging.Level.FINEST, java.util.logging.Level.FINE,
			java.util.logging.Level.INFO, java.util.logging.Level.WARNING, java.util.logging.Level.SEVERE };

	/**
	 * Only the name is kept, as java.util.logging loggers are not serializable.
	 */
	private final String name;

	protected AbstractLogger(final String marker, final Class clazz) {
		this(marker, clazz.getName());
	}

	protected AbstractLogger(final String marker, final String className) {
		name = marker == null ? className : marker + "." + className;
	}

	public final boolean isLevel(Level level) {
		// Ordinal 0 gives FINEST and 4 gives SEVERE; a higher ordinal would throw
		// ArrayIndexOutOfBoundsException here and in log.
		return java.util.logging.Logger.getLogger(name).isLoggable(LEVELS[level.ordinal()]);
	}

	public final void log(Level level, String message, Throwable throwable) {
		java.util.logging.Logger.getLogger(name).log(LEVELS[level.ordinal()], message, throwable);
	}

}
