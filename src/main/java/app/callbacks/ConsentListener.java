package app.callbacks;

/** Told when the visitor accepts the consent asked before a chat: the text that then starts the chat. */
public interface ConsentListener {

    /**
     * text is the message the chat starts with once consent is given.
     */
    void onConsentAccepted(String text);
}
