package config;

/** Which of the visitor's conversations to list: the ones still open, or the ones that have ended. */
public enum ConversationType {
    /**
     * The two kinds; no value stands for all conversations.
     */
    OPEN, CLOSED
}
