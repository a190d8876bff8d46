package d.logging;

/**
 * Tags a log event; QueuedLogger passes none.
 */
public interface LogMarker {
}
