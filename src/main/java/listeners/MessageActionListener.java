package listeners;

import app.chat.Message;

/** Told of what the visitor does with a message from its menu. */
public interface MessageActionListener {

    /**
     * The message whose text the visitor copies from its menu.
     */
    void copyMessageText(Message message);
}
