package listeners;

/** Told when the visitor starts waiting for an operator. */
public interface QueueListener {

    /**
     * No arguments; the wait starts from the moment of the call.
     */
    void startWaitTimer();
}
