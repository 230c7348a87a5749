package handlers;

import java.util.Hashtable;

import app.chat3.ChatSession;
import chats.ChatCache;

/**
 * Takes the chat messages of the real-time connection: each live one (mtype 2) and, at each login, each stored chat
 * again.
 */
public final class ChatMessageHandler {

    private ChatMessageHandler() {
    }

    /** Keeps the chat's latest table in the connection's ChatCache under its chat id ("chid"). */
    public static void handle(Hashtable chat) {
        Object chatId = chat.get("chid");
        ChatSession.log("PEX | chat " + chatId);
        if (chatId != null) {
            ChatCache.putChat(chatId.toString(), chat);
        }
    }
}
