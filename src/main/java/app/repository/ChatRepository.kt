package app.repository

import android.content.ContentValues
import app.chat.Message
import app.result.ApiResult
import chat.message.MessageEntity
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.Contracts
import com.zoho.livechat.android.provider.MobilistenInitProvider
import conversation.data.ConversationsLocalDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Sends the visitor's messages through the messages repository, and keeps the conversation rows the live events change. */
class ChatRepository(private val repository: MessagesRepositoryImpl) {

    /**
     * Looked up on every use rather than held.
     */
    private val conversations: ConversationsLocalDataSource
        get() = ConversationsLocalDataSource.getInstance()

    /**
     * This is the local message store of package messageslocal, not this class, which shares its
     * name.
     */
    private val localDataSource by lazy { messageslocal.ChatRepository() }

    /**
     * Sends a text or file message of the chat; visitorId is the server's conversation id (as stored in the
     * conversation's VISITORID column). The repository sets the message's status itself.
     */
    suspend fun send(
        chatId: String, visitorId: String, messageId: String, acknowledgementKey: String, textMessage: String,
        type: Message.MessageType, status: Message.MessageStatus, extras: Message.Extras, files: List<File>?
    ): ApiResult<Unit> = repository.sendMessage(
        acknowledgementKey, chatId, visitorId, messageId, textMessage, type, null, extras, null, files, false
    )

    /** The stored message with this id, of the chat (its CHATID) and its conversation (sourceId) where given. */
    suspend fun getMessage(key: String?, sourceId: String?, chatId: String?, messageId: String?): ApiResult<MessageEntity?> =
        localDataSource.getMessage(key, chatId, sourceId, messageId)

    /**
     * Updates the chat's row where a value is given: its time (LMTIME), whether a bot answers it (isBotAttender), its
     * unread count, who answers it (operatorName, operatorId, operatorImage, and attenderEmail), its last message and
     * its timer.
     */
    suspend fun updateConversation(
        chatId: String?, time: Long?, isBotAttender: Boolean? = null, unreadCount: Int? = null, operatorId: String? = null,
        attenderEmail: String? = null, operatorName: String? = null, operatorImage: String? = null,
        lastMessage: Message? = null, queueStartTime: Long? = null, queueEndTime: Long? = null
    ) {
        // Without a chat id nothing is updated.
        chatId ?: return
        // The data source takes operatorName, attenderEmail and operatorId in a different order
        // from this function's parameters. Keep the names matched when changing either.
        conversations.updateConversation(
            chatId, time, isBotAttender, unreadCount, operatorName, attenderEmail, operatorId, operatorImage, lastMessage,
            queueStartTime, queueEndTime
        )
    }

    /** The chat's place in the queue and the expected wait (ms). */
    suspend fun updatePosition(chatId: String, position: Long, averageResponseTime: Long) {
        // Both values go into the stored chat row, keyed by chatId.
        conversations.updateChatQueueDetails(chatId, position, averageResponseTime)
    }

    /** The chat's state (STATUS): 4 once it has ended. */
    suspend fun updateStatus(chatId: String?, status: Int) = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher and returns the number of rows changed. That is 0 when no row
        // has this CHATID.
        MobilistenInitProvider.getAppContext().contentResolver.update(
            Contracts.ConversationsContract.CONTENT_URI, ContentValues().apply { put("STATUS", status) }, "CHATID = ?", arrayOf(chatId)
        )
    }

    /**
     * For callers that have no repository: it uses the application's shared
     * MessagesRepositoryImpl.
     */
    constructor() : this(MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application()))

    /** Sends a message of the chat with its files (a log file, an upload); conversationId is the chat's key on this device. */
    suspend fun sendMessage(
        chatId: String, conversationId: String?, visitorId: String, clientId: String, messageType: Message.MessageType,
        attachment: Message.Attachment?, extras: Message.Extras?, files: List<File>?
    ): ApiResult<Unit> = repository.sendMessage(
        conversationId, chatId, visitorId, clientId, null, messageType, attachment, extras, null, files, false
    )

    companion object {
        // Each call builds a new ChatRepository around MessagesRepositoryImpl.getInstance.
        @JvmStatic
        fun getInstance() = ChatRepository(MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application()))
    }
}
