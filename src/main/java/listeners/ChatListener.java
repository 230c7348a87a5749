package listeners;

/** Told when the operator asks the visitor for the app's logs. */
public interface ChatListener {

    /**
     * No data comes with the request; the implementer gathers the logs.
     */
    void requestLog();
}
