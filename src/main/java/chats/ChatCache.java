package chats;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chats the real-time connection has handed over since it last logged in, by chat id (the latest table of each).
 * Dropped on every disconnect; the next login hands the stored chats over again.
 */
public final class ChatCache {
    /**
     * Concurrent, so puts and clears need no lock; it takes no null ids or tables, and a later put
     * replaces an id's table.
     */
    private static final Map<String, Hashtable> chats = new ConcurrentHashMap<>();

    private ChatCache() {
    }

    public static void putChat(String chatId, Hashtable chat) {
        chats.put(chatId, chat);
    }

    public static void clearChats() {
        chats.clear();
    }
}
