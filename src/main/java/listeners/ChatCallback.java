package listeners;

import app.state.ChatAgent;

/** Told by the chat screen's sender (app.pex.MessageSender) of what the server answered, on the main thread. */
public interface ChatCallback {

    /** The visitor's message was taken and the visitor's form is complete. */
    void onMessageSent(String chatId);

    /** The chat was given this department. */
    void onAgentAssigned(ChatAgent department, String chatId);
}
