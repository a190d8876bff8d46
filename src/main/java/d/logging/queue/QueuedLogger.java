/*
 * Turns each logging call into a LogEvent added to a queue the caller supplies, so the output can
 * be produced elsewhere. Every Logger method goes through enqueueWithoutMarker into enqueue with a
 * null marker, which sets the current time, the level, the source and its name, the message, any
 * arguments, the throwable and the calling thread's name. The queue is shared with whatever drains
 * it. Thread safety and the outcome of add when the queue is full depend on the Queue
 * implementation passed in.
 */
package d.logging.queue;

import d.logging.LogMarker;
import d.logging.Logger;
import vendor.logging.support.LogSource;

import java.util.Queue;

public class QueuedLogger implements Logger {

    LogSource source;
    String loggerName;
    Queue<LogEvent> queue;

    /**
     * source must not be null, since its name is read here once and reused for every event.
     */
    public QueuedLogger(final LogSource source, Queue<LogEvent> queue) {
        this.source = source;
        this.loggerName = source.getName();
        this.queue = queue;
    }

    private void enqueueWithoutMarker(final LogLevel logLevel, final String message, final Object[] arguments, final Throwable throwable) {
        enqueue(logLevel, null, message, arguments, throwable);
    }

    private void enqueue(final LogLevel logLevel, LogMarker marker, final String message, final Object[] arguments, final Throwable throwable) {
        LogEvent event = new LogEvent();
        event.setTimestamp(System.currentTimeMillis());
        event.setLevel(logLevel);
        event.setSource(source);
        event.setLoggerName(loggerName);
        event.setMessage(message);
        event.setArgs(arguments);
        event.setThrowable(throwable);
        // Captured at call time, so it names the logging thread, not the thread that drains the
        // queue.
        event.setThreadName(Thread.currentThread().getName());
        queue.add(event);
    }

    @Override
    public void warn(String message, Object arg) {
        // A single argument is wrapped in a one-element array; the two-argument warn builds a
        // two-element one.
        enqueueWithoutMarker(LogLevel.WARN, message, new Object[] {arg}, null);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        // Throwable variants pass null arguments, so such events carry no formatting values.
        enqueueWithoutMarker(LogLevel.WARN, message, null, throwable);
    }

    @Override
    public void error(String message) {
        enqueueWithoutMarker(LogLevel.ERROR, message, null, null);
    }

    @Override
    public void error(String message, Throwable throwable) {
        enqueueWithoutMarker(LogLevel.ERROR, message, null, throwable);
    }

    @Override
    public void info(String message) {
        enqueueWithoutMarker(LogLevel.INFO, message, null, null);
    }

    @Override
    public void warn(String message) {
        enqueueWithoutMarker(LogLevel.WARN, message, null, null);
    }

    @Override
    public void warn(String message, Object arg1, Object arg2) {
        enqueueWithoutMarker(LogLevel.WARN, message, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void trace(String message) {
        enqueueWithoutMarker(LogLevel.TRACE, message, null, null);
    }

}
