package app.callbacks;

/** Told when the visitor opens the chat's details from its menu. */
public interface ChatMenuHandler {

    /**
     * Takes no arguments: the handler knows the chat it opens.
     */
    void showChatFragment();
}
