package listeners;

/** Told when the visitor skips a form question. */
public interface ChatInputListener {

    /**
     * No answer text comes with a skip; only the skip is sent.
     */
    void sendSkip();
}
