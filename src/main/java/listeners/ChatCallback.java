package listeners;

import app.state.ChatAgent;

/**
 * Told by the chat screen's sender (app.pex.MessageSender) of what the server answered, on the main thread: a
 * complete form opens its chat (ChatInitListener), and the department its form's question takes is sent as the
 * answer (DepartmentSelectionListener).
 */
public interface ChatCallback extends ChatInitListener, DepartmentSelectionListener {

    /** The visitor's message was taken and the visitor's form is complete. */
    default void onMessageSent(String chatId) {
        // Default opens the chat; an override skips openChat unless it calls it.
        openChat(chatId);
    }

    /** The chat was given this department. */
    default void onAgentAssigned(ChatAgent department, String chatId) {
        // Default passes both arguments straight to transferToDepartment.
        transferToDepartment(department, chatId);
    }
}
