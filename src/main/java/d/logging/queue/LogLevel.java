/*
 * Four severities, declared in rising order from TRACE to ERROR.
 */
package d.logging.queue;

public enum LogLevel {
    TRACE, INFO, WARN, ERROR
}
