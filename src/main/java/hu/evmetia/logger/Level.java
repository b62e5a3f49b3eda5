/*
 * Five log levels declared from TRACE to ERROR, so ordinals rise.
 */
package hu.evmetia.logger;

public enum Level {
	
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

}
