package listeners;

import app.chat.Message;

/** Told of the visitor's reply to a message: its text, and the type, sender and key of the message it answers. */
public interface MessageSendListener {

    /**
     * senderId and messageKey identify the answered message, not the reply.
     */
    void handleMessageSend(String message, Message.MessageType respondedMessageType, String senderId, String messageKey);
}
