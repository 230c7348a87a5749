package handlers;

import android.os.Bundle;

import java.util.Hashtable;

import app.livechat.SalesIQ;

import app.chat3.ChatSession;
import chats.ChatCache;

/**
 * Takes the chat messages of the real-time connection: each live one (mtype 2) and, at each login, each stored chat
 * again.
 */
public final class ChatMessageHandler {

    /**
     * Static methods only; never instantiated.
     */
    private ChatMessageHandler() {
    }

    /** Keeps the chat's latest table in the connection's ChatCache under its chat id ("chid"). */
    public static void handle(Hashtable chat) {
        Object chatId = chat.get("chid");
        ChatSession.log("PEX | chat " + chatId);
        // A chat without "chid" is only logged, never cached.
        if (chatId != null) {
            ChatCache.putChat(chatId.toString(), chat);
        }
    }

    /** Drops what the connection handed over: the visitor's session has ended. */
    public static void reset() {
        // Clears every cached chat, not just one.
        ChatCache.clearChats();
    }

    /** The defaults a new chat takes from SalesIQ.ChatApi: its title ("title") and departments ("departments"). */
    public static Bundle getConfig() {
        Bundle config = new Bundle();
        config.putString("title", SalesIQ.ChatApi.getChatTitle());
        // Departments are added only when set; otherwise config has no "departments" key.
        if (SalesIQ.ChatApi.getDepartmentIds() != null) {
            config.putStringArrayList("departments", SalesIQ.ChatApi.getDepartmentIds());
        }
        return config;
    }
}
