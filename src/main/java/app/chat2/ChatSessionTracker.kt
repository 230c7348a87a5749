package app.chat2

/** The chat the visitor closed last from the chat's menu. */
object ChatSessionTracker {
    var lastClosedChatId: String? = null
        private set

    /**
     * JvmName avoids a JVM clash with the property's own setter of the same signature.
     */
    @JvmName("rememberLastClosedChatId")
    fun setLastClosedChatId(chatId: String?) {
        lastClosedChatId = chatId
    }
}
