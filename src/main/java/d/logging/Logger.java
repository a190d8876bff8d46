/*
 * Logging contract over four levels; only warn takes formatting arguments, one or two, and only
 * warn and error also take a throwable.
 */
package d.logging;

public interface Logger {

	void warn(final String message, Object arg);

	void warn(final String message, Throwable throwable);

	void error(final String message);

	void error(final String message, Throwable throwable);

	void info(final String message);

	void warn(final String message);

	void warn(final String message, Object arg1, Object arg2);

	void trace(final String message);
}
