package listeners;

import app.chat.Message;

/** Told when the visitor opens a bot card's image. */
public interface ViewActionListener {

    /**
     * The message carries the bot card whose image was opened.
     */
    void openBotCardImage(Message message);
}
