package listeners;

import app.chat.Message;
import app.state.ChatAgent;

/**
 * Told of the visitor's answers given on the chat rows (app.chat.view): a suggestion, an option, a department, a
 * widget's value or a form; the chat screen implements it and hands it to the rows' adapter (app.chat2.FormService).
 */
public interface ItemListener {

    /** The visitor confirmed the bot's question. */
    void onConfirmClicked();

    /** The visitor's answer: its text, the widget it answers (null for plain text), its value and the answer's id. */
    void onSendMessage(String message, Message.MessageType type, String value, String id);

    /** The visitor picked the department to chat with. */
    void onDepartmentClicked(ChatAgent department);

    /** The visitor picked an option; first tells whether it is the first one offered. */
    void onOptionClicked(String option, boolean first);

    /** The visitor submitted the form of the conversation: its type, its data (the answer) and the attachment it names. */
    void submit(String conversationId, Message.MessageType type, String data, String attachmentId);

    /** A rating given on a row: sent as the visitor's answer. */
    default void onReply(String message, Message.MessageType type, String value, String id) {
        // By default a rating goes out as a plain answer via onSendMessage; override to send it
        // differently.
        onSendMessage(message, type, value, id);
    }

    /** A widget's value (a slider's) given on a row: sent as the visitor's answer. */
    default void onWidgetResponse(String message, Message.MessageType type, String value, String id) {
        // Like onReply: by default the widget's value is passed to onSendMessage unchanged.
        onSendMessage(message, type, value, id);
    }
}
