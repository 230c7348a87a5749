package listeners;

/** Told when a message of the chat could not be sent. */
public interface ChatEventListener {

    /**
     * chatId and messageId together name the message that failed.
     */
    void onMessageFailed(String chatId, String messageId);
}
