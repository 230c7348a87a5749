package listeners;

/** Told of the time the visitor has left to wait in the queue (ms), as it runs down. */
public interface QueueTimerListener {

    /**
     * remaining is in milliseconds and falls as the wait runs down.
     */
    void updateWaitTimer(long remaining);
}
