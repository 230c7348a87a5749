package listeners;

/** Told when the visitor sends a failed message of the chat again. */
public interface ChatMessageListener {

    /**
     * chatId and messageId together name the failed message to resend.
     */
    void restoreMessage(String chatId, String messageId);
}
