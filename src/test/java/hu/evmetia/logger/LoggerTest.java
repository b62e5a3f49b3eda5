/*
 * Checks that the logging wrappers reach the named java.util.logging loggers. capture gives one
 * logger its own level and a handler that collects records into a list, with parent handlers off
 * so nothing goes to the console. Each test then logs through PerfLogger or PerfTracer and asserts
 * the levels, messages and causes it collected.
 */
package hu.evmetia.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import hu.evmetia.services.CommonRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

/**
 * Logger/Tracer through named java.util.logging loggers, PerfLogger formatting and cause, PerfTracer entry/exit.
 */
public class LoggerTest {

	private final List<LogRecord> records = new ArrayList<LogRecord>();

	/**
	 * Kept here so the configured java.util.logging loggers are not collected.
	 */
	private java.util.logging.Logger jul;

	private void capture(String name, java.util.logging.Level level) {
		// Assigning the logger to the field, not to a local, keeps it reachable; because there is
		// one field, only the last captured logger is kept.
		jul = java.util.logging.Logger.getLogger(name);
		jul.setUseParentHandlers(false);
		jul.setLevel(level);
		jul.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@Test
	public void perfLoggerFormatsArgumentsAndTakesLeadingThrowableAsCause() {
		capture("perf.Sample", java.util.logging.Level.INFO);
		PerfLogger log = new PerfLogger(new Logger("perf.Sample"));
		Exception cause = new Exception("boom");
		// At INFO the debug call is filtered out, which is why three calls produce two records.
		log.debug("hidden %s", "x");
		log.info("%s has %d items", "basket", 3);
		// The Throwable placed before the format arguments becomes the record's thrown value and
		// is not used for "%s".
		log.error("failed for %s", cause, "firm 7");
		assertEquals(2, records.size());
		assertEquals(java.util.logging.Level.INFO, records.get(0).getLevel());
		assertEquals("basket has 3 items", records.get(0).getMessage());
		assertEquals(java.util.logging.Level.SEVERE, records.get(1).getLevel());
		assertEquals("failed for firm 7", records.get(1).getMessage());
		assertSame(cause, records.get(1).getThrown());
	}

	@Test
	public void perfTracerLogsEntryAndExitWithRequestBeanToTraceLogger() {
		capture("TRACE." + LoggerTest.class.getName(), java.util.logging.Level.ALL);
		PerfTracer tracer = new PerfTracer(new Tracer(LoggerTest.class));
		tracer.entry(new CommonRequest() {
			@Override
			public void validate() {
			}

			@Override
			public String toString() {
				return "request(firm=7)";
			}
		});
		tracer.exit();
		assertEquals(2, records.size());
		assertEquals(java.util.logging.Level.FINEST, records.get(0).getLevel());
		assertEquals("Entry request(firm=7)", records.get(0).getMessage());
		assertEquals("Exit", records.get(1).getMessage());
	}

}
