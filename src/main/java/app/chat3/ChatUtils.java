package app.chat3;

/** Small rules about chats and their visitors. */
public final class ChatUtils {

    private ChatUtils() {
    }

    /** Opens a link of a message's text. */
    public static void openLink(String url) {
        ChatSession.openUrl(url);
    }

    public static void logError(Throwable error) {
        ChatSession.logException(error);
    }

    /** Whether the name is missing or only the placeholder a visitor without a name gets ("Visitor 1234"). */
    public static boolean isDefaultVisitorName(String name) {
        // Case is ignored, and the number may be missing or follow spaces: "visitor", "VISITOR 12"
        // and "Visitor12" all count.
        return name == null || name.trim().isEmpty() || name.trim().matches("(?i)visitor\\s*\\d*");
    }
}
