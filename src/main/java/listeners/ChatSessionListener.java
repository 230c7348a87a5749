package listeners;

/** Told of the time (ms) that the chat has run since it started. */
public interface ChatSessionListener {

    /**
     * Milliseconds since the chat started, not since the last call.
     */
    void updateElapsedTime(long elapsedMillis);
}
