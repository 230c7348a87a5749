package app.chat3;

/** The SDK's run-time switches and the chat screen's shared state. */
public final class ChatPrefs {

    /** Set through SalesIQ.setDebugMode: the SDK then logs what it sends and receives. */
    public static boolean debugMode = false;

    private ChatPrefs() {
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
}
