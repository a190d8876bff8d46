/*
 * Event record that QueuedLogger fills and puts on its queue. Of all the values set on it, only
 * the source can be read back through a getter, while args stays package-visible.
 */
package d.logging.queue;

import vendor.logging.support.LogSource;

public class LogEvent implements LogEventBuilder {

    LogSource source;
    /**
     * QueuedLogger leaves this null for calls without formatting arguments.
     */
    Object[] args;

    public LogSource getSource() {
        return source;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public void setSource(LogSource source) {
        this.source = source;
    }

    // Only the source and the arguments are kept; the other values are dropped.
    public void setTimestamp(long timestamp) {
    }

    public void setLevel(LogLevel level) {
    }

    public void setLoggerName(String loggerName) {
    }

    public void setMessage(String message) {
    }

    public void setThreadName(String threadName) {
    }

    public void setThrowable(Throwable throwable) {
    }

}
