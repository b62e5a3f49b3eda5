/*
 * Wraps one AbstractLogger for its subclasses: doLog checks the level before it builds the text,
 * so a disabled level skips the concatenation, and format renders printf-style messages.
 */
package hu.evmetia.logger;

import java.io.Serializable;

/**
 * The common part of PerfLogger and PerfTracer: level check, formatting and logging through the
 * given Logger or Tracer.
 */
public abstract class PerfLoggerEngine implements Serializable {

	private static final long serialVersionUID = 1L;

	private final AbstractLogger logger;

	protected PerfLoggerEngine(AbstractLogger logger) {
		this.logger = logger;
	}

	protected final boolean isLevel(Level level) {
		return logger.isLevel(level);
	}

	protected final void doLog(Level level, String message, Object bean, Throwable throwable) {
		// The bean, when given, follows the message after a space.
		if (isLevel(level)) {
			logger.log(level, bean == null ? message : message + " " + bean, throwable);
		}
	}

	/**
	 * Extra arguments are ignored, so ("%s", {"a", "b"}) gives "a"; too few throw
	 * MissingFormatArgumentException.
	 */
	protected final String format(String message, Object[] args) {
		// java.util.Formatter syntax, such as "%s" and "%d".
		return String.format(message, args);
	}

}
