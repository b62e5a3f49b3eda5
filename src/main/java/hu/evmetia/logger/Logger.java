/*
 * Logger built on AbstractLogger that passes null as the first constructor argument.
 */
package hu.evmetia.logger;

public final class Logger extends AbstractLogger {

	private static final long serialVersionUID = 1L;

	public Logger(final Class clazz) {
		super(null, clazz);
	}

	public Logger(final String className) {
		super(null, className);
	}

}
