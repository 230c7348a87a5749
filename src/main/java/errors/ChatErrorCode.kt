package errors

/** The server's error codes that the chat screen handles. */
enum class ChatErrorCode(val code: Int) {
    /** The conversation is gone from the server (deleted). */
    INVALID_CONVERSATION_ID(1002)
}
