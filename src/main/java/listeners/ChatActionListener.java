package listeners;

/** Told when the visitor ends the chat. */
public interface ChatActionListener {

    /**
     * No chat id is passed; the implementer knows which chat ends.
     */
    void endChat();
}
