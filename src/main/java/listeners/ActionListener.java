package listeners;

import app.chat.Message;

/** Told when the visitor answers a bot's card: the answer, the card's type, the action and whom it answers. */
public interface ActionListener {

    /**
     * action is untyped; msgType tells which card it came from.
     */
    void handleMessageAction(String message, Message.MessageType msgType, Object action, String recipientId);
}
