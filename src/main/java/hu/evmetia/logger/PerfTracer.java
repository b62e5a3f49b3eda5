/*
 * Writes fixed "Entry" and "Exit" records at TRACE level through PerfLoggerEngine's doLog, never
 * with a throwable. The third argument is an optional CommonEntity, request or response bean.
 * Unlike PerfLogger, it calls doLog without first checking isLevel.
 */
package hu.evmetia.logger;

import hu.evmetia.services.CommonEntity;
import hu.evmetia.services.CommonRequest;
import hu.evmetia.services.CommonResponse;

public class PerfTracer extends PerfLoggerEngine {

	private static final long serialVersionUID = 1L;

	public PerfTracer(Tracer tracer) {
		super(tracer);
	}

	public final void entry() {
		doLog(Level.TRACE, "Entry", null, null);
	}

	public final void entry(CommonEntity commonEntity) {
		doLog(Level.TRACE, "Entry", commonEntity, null);
	}

	public final void entry(CommonRequest request) {
		doLog(Level.TRACE, "Entry", request, null);
	}

	public final void exit() {
		doLog(Level.TRACE, "Exit", null, null);
	}

	public final void exit(CommonEntity commonEntity) {
		doLog(Level.TRACE, "Exit", commonEntity, null);
	}

	public final void exit(CommonResponse response) {
		doLog(Level.TRACE, "Exit", response, null);
	}

}
