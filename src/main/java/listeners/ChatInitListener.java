package listeners;

/** Told when a chat is to be opened on the chat screen: its form is complete, and it starts. */
public interface ChatInitListener {

    /**
     * chatId names the chat to open on the chat screen.
     */
    void openChat(String chatId);
}
