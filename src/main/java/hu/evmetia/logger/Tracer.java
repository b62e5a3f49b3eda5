/*
 * Tracer built on AbstractLogger that passes the fixed string "TRACE" as the first constructor
 * argument.
 */
package hu.evmetia.logger;

public final class Tracer extends AbstractLogger {

	private static final long serialVersionUID = 1L;

	public Tracer(final Class clazz) {
		super("TRACE", clazz);
	}

	public Tracer(final String className) {
		super("TRACE", className);
	}

}
