package reply

import app.chat.Message

/** The message the visitor is replying to, until the reply is sent. */
object ReplyManager {
    /**
     * A single value for the whole process. A new set replaces it, and null clears it.
     */
    private var replied: Message? = null

    val repliedMessage: Message?
        get() = replied

    @JvmStatic
    fun setRepliedMessage(message: Message?) {
        replied = message
    }
}
