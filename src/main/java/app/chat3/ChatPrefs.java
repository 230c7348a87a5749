package app.chat3;

/** The SDK's run-time switches and the chat screen's shared state. */
public final class ChatPrefs {

    /** Set through SalesIQ.setDebugMode: the SDK then logs what it sends and receives. */
    public static boolean debugMode = false;

    private ChatPrefs() {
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
