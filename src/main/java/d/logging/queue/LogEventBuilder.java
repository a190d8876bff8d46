/*
 * Receives each field of a single log event through its own setter; nothing here fixes the order
 * of the calls or reads the values back.
 */
package d.logging.queue;

import vendor.logging.support.LogSource;

/**
 * What QueuedLogger sets on each event it queues.
 */
public interface LogEventBuilder {

    void setTimestamp(long timestamp);

    void setLevel(LogLevel level);

    void setSource(LogSource source);

    void setLoggerName(String loggerName);

    void setMessage(String message);

    void setArgs(Object[] args);

    void setThrowable(Throwable throwable);

    void setThreadName(String threadName);
}
