package listeners;

/** Told when a chat is to be opened on the chat screen. */
public interface ChatInitListener {

    void openChat(String chatId);
}
