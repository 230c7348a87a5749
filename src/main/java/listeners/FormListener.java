package listeners;

/** Told of the visitor's answer to a form question: its text, sent encoded as a form reply or not. */
public interface FormListener {

    /**
     * encode true sends the text encoded as a form reply.
     */
    void sendTextMessage(String text, boolean encode);
}
