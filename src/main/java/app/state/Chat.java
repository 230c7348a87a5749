package app.state;

import android.database.Cursor;

import app.chat.Message;
import app.context.AppContextProvider;

/** A conversation of the visitor, as stored in a row of SIQ_CONVERSATIONS, with its last message when known. */
public class Chat {
    private final String id;
    private final String question;
    private final int status;
    private Message lastMessage;

    /** The row under the cursor. */
    public Chat(Cursor cursor) {
        id = text(cursor, "CHATID");
        question = text(cursor, "QUESTION");
        status = cursor.getInt(cursor.getColumnIndexOrThrow("STATUS"));
        String last = text(cursor, "LASTMSG");
        lastMessage = last == null ? null : AppContextProvider.serializer().fromJson(last, Message.class);
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /** The chat id (column CHATID). */
    public String getId() {
        return id;
    }

    /** The visitor's first question; "" when none was stored. */
    public String getQuestion() {
        return question == null ? "" : question;
    }

    /** The conversation's state as the server gave it (column STATUS). */
    public int getStatus() {
        return status;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }
}
