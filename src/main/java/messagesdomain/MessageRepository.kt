/*
 * Declares the message operations the SDK's chat code calls: local storage, syncing with the
 * server, sending, and progress and read state. Every call gives its outcome wrapped in an
 * ApiResult, so a caller checks that result for failure. Most calls suspend; observeProgress,
 * updateTransferProgress and observeMessages do not. The observe calls wrap a Flow in the
 * ApiResult, so failing to start an observation is reported apart from the values the flow later
 * emits.
 */
package messagesdomain

import app.chat.ChatMessageItem
import app.chat.Message
import app.chat.Message.Attachment
import app.chat.Message.Extras
import app.chat.Message.MessageStatus
import app.chat.Message.MessageType
import app.chat.Message.RespondedMessage
import app.chat.Message.ScrollPosition
import app.result.ApiResult
import kotlinx.coroutines.flow.Flow
import messageentities.MessagesSyncResult
import java.io.File

/** The SDK's messages: stored on the device, synced with the server and sent to it. */
interface MessageRepository {
    suspend fun saveRespondedMessage(id: String, replyTo: String, respondedMessage: RespondedMessage): ApiResult<Unit>

    suspend fun updateMessageAttachment(id: String, chatId: String, extras: Extras?): ApiResult<Unit>

    /**
     * Not suspending: gives a flow of the chat's progress items, keyed only by chat id.
     */
    fun observeProgress(chatId: String): ApiResult<Flow<List<ChatMessageItem>>>

    suspend fun getMessage(chatId: String, sourceId: String, type: ScrollPosition): ApiResult<Message?>

    suspend fun updateMessageId(chatId: String, msgId: String?, sourceId: String?): ApiResult<Unit>

    /**
     * syncTime may be null, and isProactive marks a message that was not asked for by the visitor.
     */
    suspend fun syncMessage(msg: Message, syncTime: Long?, isProactive: Boolean): ApiResult<Unit>

    suspend fun clearMessagesOfType(chatId: String, type: MessageType): ApiResult<Unit>

    suspend fun clearAllMessages(): ApiResult<Unit>

    suspend fun isMessageExists(key: String, messageType: MessageType): ApiResult<Boolean>

    suspend fun observeLastMessages(): ApiResult<Flow<List<Message>>>

    suspend fun deleteMessages(chatId: String, sourceId: String?): ApiResult<Unit>

    /**
     * Not suspending, so callers can report transfer progress from a non-coroutine callback; a
     * null percent is allowed.
     */
    fun updateTransferProgress(chatId: String, messageId: String, progressPercent: Int?): ApiResult<Unit>

    suspend fun getLastMessage(acknowledgementKey: String?, chatId: String?, isProactive: Boolean?): ApiResult<Message?>

    suspend fun deleteMessage(chatId: String, messageId: String): ApiResult<Unit>

    suspend fun clearChatHistory(key: String): ApiResult<Unit>

    suspend fun getTempChatIdOrNull(key: String): ApiResult<String?>

    fun observeMessages(key: String?, chatId: String): ApiResult<Flow<List<Message>>>

    suspend fun setMessageReadStatus(key: String, sourceId: String, shouldRead: Boolean?): ApiResult<Unit>

    suspend fun getLastMessagesList(): ApiResult<List<Message>>

    suspend fun getMessagesList(sourceId: String, chatId: String): ApiResult<List<Message>>

    /**
     * The Boolean result is separate from the ApiResult's success, so a call can succeed and still
     * report false.
     */
    suspend fun retrySendingMessage(chatId: String, messageId: String): ApiResult<Boolean>

    suspend fun updateMessageTypeAndState(chatId: String, messageType: MessageType, messageStatus: MessageStatus): ApiResult<Unit>

    /**
     * The MessagesSyncResult tells the caller whether to ask for another page (hasMore) and
     * whether the stored history is whole (isComplete).
     */
    suspend fun syncMessages(key: String?, conversationId: String?, chatId: String, sourceId: String?, fromTime: Long?, toTime: Long?, useZldt: Boolean, syncFromBottom: Boolean, isResync: Boolean): ApiResult<MessagesSyncResult>

    suspend fun updateMessageStatus(chatId: String, messageId: String, status: MessageStatus): ApiResult<Unit>

    suspend fun observeMessagesByType(chatId: String?, screenName: String?, messageType: MessageType): ApiResult<Flow<List<Message>>>

    suspend fun addMessages(list: List<Message>, isRead: Boolean?): ApiResult<Unit>

    suspend fun readMessage(chatId: String, messageId: String): ApiResult<Unit>

    /**
     * clientMessageId is the device-side id of the message, and isRetry marks a resend of the same
     * message.
     */
    suspend fun sendMessage(key: String?, chatId: String, sourceId: String, clientMessageId: String, comment: String?, messageType: MessageType, attachment: Attachment?, extras: Extras?, respondedMessage: RespondedMessage?, files: List<File>?, isRetry: Boolean): ApiResult<Unit>

    suspend fun removeInlineFormButton(chatId: String): ApiResult<Unit>
}
