package app.chat3;

/** The SDK's run-time switches and the chat screen's shared state. */
public final class ChatPrefs {

    /** Set through SalesIQ.setDebugMode: the SDK then logs what it sends and receives. */
    public static boolean debugMode = false;

    private ChatPrefs() {
    }
}
