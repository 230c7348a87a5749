package listeners;

import app.chat.Message;

/** Told when the visitor taps a message of the chat. */
public interface MessageClickListener {

    /**
     * position is the tapped message's place in the list.
     */
    void onMessageItemClick(Message message, int position);
}
