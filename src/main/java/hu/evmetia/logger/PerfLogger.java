/*
 * Offers one logging method per level, and each routes through formatMessage. formatMessage checks
 * the level with isLevel and hands the final text and an optional Throwable to doLog, inherited
 * from PerfLoggerEngine. The Logger given at construction goes to the parent.
 */
package hu.evmetia.logger;

public final class PerfLogger extends PerfLoggerEngine {

	private static final long serialVersionUID = 1L;

	public PerfLogger(Logger logger) {
		super(logger);
	}

	public void debug(String message, Object... args) {
		formatMessage(Level.DEBUG, message, args);
	}

	public void info(String message, Object... args) {
		formatMessage(Level.INFO, message, args);
	}

	public void warn(String message, Object... args) {
		formatMessage(Level.WARN, message, args);
	}

	public void error(String message, Object... args) {
		formatMessage(Level.ERROR, message, args);
	}

	private void formatMessage(Level level, String message, Object[] args) {
		if (isLevel(level)) {
			if (args.length > 0) {
				// A leading Throwable is taken out of the arguments: warn(m, e, 5) logs format(m,
				// [5]) with e attached, while warn(m, e) logs m unformatted with e attached.
				if (args[0] instanceof Throwable) {
					Throwable throwable = (Throwable) args[0];
					Object[] copyOfArgs = new Object[args.length - 1];
					if (args.length > 1) {
						System.arraycopy(args, 1, copyOfArgs, 0, args.length - 1);
						doLog(level, format(message, copyOfArgs), null, throwable);
					}
					else {
						doLog(level, message, null, throwable);
					}
				}
				else {
					doLog(level, format(message, args), null, null);
				}
			}
			else {
				doLog(level, message, null, null);
			}
		}
	}

}
