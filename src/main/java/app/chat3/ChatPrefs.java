package app.chat3;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import app.prefs.AppPreferences;

/** The SDK's run-time switches and the chat screen's shared state. */
public final class ChatPrefs {

    /** Set through SalesIQ.setDebugMode: the SDK then logs what it sends and receives. */
    public static boolean debugMode = false;

    /** Whether operators were online at the last presence check; null before the first one. */
    private static Boolean operatorStatus;

    /** The help article categories whose articles were fetched in this session. */
    private static final Set<String> fetchedCategories = new HashSet<>();

    private ChatPrefs() {
    }

    /** Stores whether the launcher shows, when the host app set it explicitly; otherwise leaves it unset. */
    public static void setLauncherVisibility(boolean visible, boolean explicitlySet) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (explicitlySet && prefs != null) {
            prefs.edit().putBoolean("showLaucher", visible).commit();
        }
    }

    /** Whether the host app lets the visitor see and start chats (SalesIQ.ChatApi.setChatVisibility). */
    public static void setVisibility(boolean visible) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean("chat_visibility", visible).apply();
        }
    }

    public static synchronized boolean isCategoryFetched(String categoryId) {
        return fetchedCategories.contains(categoryId);
    }

    public static synchronized void markCategoryFetched(String categoryId) {
        fetchedCategories.add(categoryId);
    }

    public static Boolean getOperatorStatus() {
        return operatorStatus;
    }

    public static void setOperatorStatus(boolean online) {
        operatorStatus = online;
    }

    // Real-time connection (PexManager)

    /**
     * The stored chats, handed to the real-time connection again at each login: the JSON list kept in the SDK
     * preferences under "stored_chats"; null when none are kept.
     */
    public static Object getStoredChats() {
        android.content.SharedPreferences prefs = app.prefs.AppPreferences.getPreferences();
        return prefs == null ? null : json.JsonUtils.parse(prefs.getString("stored_chats", null));
    }

    // Public API: the session's end.

    /** Forgets the chat state of the ended session: operator status, the article categories fetched, the form question. */
    public static synchronized void reset() {
        operatorStatus = null;
        fetchedCategories.clear();
        conversationField = null;
    }

    /** Stops the uploads still running, so that nothing more is sent for the ended session. */
    public static void stop() {
        for (kotlinx.coroutines.Job job : uploadJobs.values()) {
            job.cancel(null);
        }
    }

    /** Forgets the stopped uploads. */
    public static void clear() {
        uploadJobs.clear();
    }

    // Data layer: upload jobs and the visitor-form question on screen.

    /** The running upload of each message, keyed "chatId_messageId". */
    public static final java.util.Map<String, kotlinx.coroutines.Job> uploadJobs = new java.util.concurrent.ConcurrentHashMap<>();

    private static app.state.Message2 conversationField;

    /** The visitor-form question the chat asks now; its meta's field name says which visitor detail it fills. */
    public static app.state.Message2 getConversationField() {
        return conversationField;
    }

    public static void setConversationField(app.state.Message2 field) {
        conversationField = field;
    }
}
