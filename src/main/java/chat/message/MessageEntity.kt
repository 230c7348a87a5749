/*
 * Holds one chat message as an immutable record, with chatId, messageId, messageUID and time
 * required and most payload, status and flag fields optional or defaulted.
 */
package chat.message

data class MessageEntity(
    val acknowledgementKey: String?,
    val conversationId: String?,
    val chatId: String,
    val rChatId: String? = null,
    val sequenceId: Long? = null,
    val messageType: String?,
    val status: Int?,
    val messageId: String,
    val messageUID: String,
    val message: String?,
    val sender: String?,
    val displayName: String?,
    val attachment: String? = null,
    val meta: String? = null,
    val respondedMessage: String? = null,
    val isBot: Boolean = false,
    val readStatus: Boolean? = null,
    val isTyping: Boolean? = null,
    val extras: String? = null,
    val time: Time,
    val attachmentId: String? = null,
) {
    /**
     * All three timestamps default to -1; clearInvalidTime replaces any clientTime below 1 with
     * serverTime.
     */
    data class Time(
        val serverTime: Long = -1,
        val clientTime: Long = -1,
        val previousMessageTime: Long = -1
    )
}
