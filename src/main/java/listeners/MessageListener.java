package listeners;

import app.chat.Message;

/** Told when the visitor reaches the oldest message shown: older ones load from this one. */
public interface MessageListener {

    /**
     * message is the oldest one shown; older ones load before it.
     */
    void loadMoreMessages(Message message);
}
