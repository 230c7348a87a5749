package app.chat3;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.zoho.livechat.android.operation.SalesIQApplicationManager;
import com.zoho.livechat.android.provider.ChatProvider;

import app.livechat.SalesIQ;
import app.prefs.AppPreferences;
import app.state.Chat;
import app.store.MessageStore;

/** The SDK's settings helpers, and the items a host app offers in the SDK's launcher. */
public final class Settings {

    private Settings() {
    }

    /** One item of the launcher, handed to SalesIQ.setItems. */
    public static class Item {
    }

    // Live events (app/conversations/wms)

    /** Whether the visitor has a session (the app's settings named it), for which notifications are stored and shown. */
    public static boolean isLoggedIn() {
        return ChatSession.isSessionActive();
    }

    /** Whether the visitor looks at the chat now: the chat screen shows it and the host app is in front. */
    public static boolean isAppActive(String chatId, Long sequenceId) {
        SalesIQApplicationManager manager = SalesIQ.getApplicationManager();
        return chatId != null && chatId.equals(MessageStore.INSTANCE.getActiveChatId())
                && manager != null && manager.getCurrentActivity() != null;
    }

    /** The stored chat's id for an id that an event names it by: its chat id or its real-time id; null for none. */
    public static String decodeChatId(String id) {
        try (Cursor cursor = ChatProvider.INSTANCE.rawQuery(
                "SELECT CHATID FROM SIQ_CONVERSATIONS WHERE CHATID = ? OR RCHATID = ?", new String[]{id, id})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static Chat getChat(String chatId) {
        return ChatSession.getChat(chatId);
    }

    /** Keeps the visitor's unread messages over all chats ("unreadcount"). */
    public static void setUnreadCount(int count) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) prefs.edit().putInt("unreadcount", count).apply();
    }

    public static void log(Throwable error) {
        ChatSession.logException(error);
    }
}
