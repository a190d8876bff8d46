/*
 * A single accessor returning a name string; nothing else is required.
 */
package vendor.logging.support;

/**
 * Where log events come from; QueuedLogger names its logger after it.
 */
public interface LogSource {
    String getName();
}
