package app.messages

import app.conversations.wms.ChatMessage
import app.result.ApiResult
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.MobilistenInitProvider
import messageslocal.ChatRepository

/**
 * The live events' way into the message store. The other side's typing state is a message row of its own ("typing",
 * marked isTyping) that the chat screen shows as a typing indicator until the typing ends or a message comes.
 */
class MessagesRepository {

    /**
     * Looked up on every use rather than held, so each call gets whatever instance getInstance
     * gives then.
     */
    private val repository: MessagesRepositoryImpl
        get() = MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application())

    /**
     * Created on first use; it holds the typing row that the live events add and remove.
     */
    private val localDataSource: ChatRepository by lazy { ChatRepository() }

    /** Stores a message of an operator or a bot, or the typing state it stands for. */
    suspend fun handleBotMessage(message: ChatMessage): ApiResult<Unit> {
        // Null is a real message, true is the start of typing, and false is the end of typing.
        val typing = message.message.isTyping
        // Runs before anything is stored, so a real message or the end of typing always removes
        // the chat's typing row first.
        if (typing != true) localDataSource.deleteMessage(message.message.chatId, TYPING_ID)
        return when (typing) {
            null -> repository.syncMessage(message.message, null, false)
            // The row takes TYPING_ID as both id and uniqueID, so a repeated typing event rewrites
            // the same row instead of adding another.
            true -> repository.syncMessage(message.message.copy(id = TYPING_ID, uniqueID = TYPING_ID), null, false)
            false -> ApiResult.success(Unit)
        }
    }

    /** A message that answers the pending one (activeChat) is stored like any other. */
    suspend fun processBot(activeChat: ChatMessage, message: ChatMessage): ApiResult<Unit> = handleBotMessage(message)

    /**
     * Whether the message needs no notification: it is no message (the event has no message id) or it is stored in
     * the chat already (sent from this device, or seen before).
     */
    suspend fun shouldSkipNotification(chatId: String?, messageId: String?): ApiResult<Boolean> =
        if (messageId == null) ApiResult.success(true)
        else localDataSource.getMessage(null, chatId, null, messageId).map { it != null }

    companion object {
        /**
         * The id and uniqueID of the one typing row per chat, which the delete above relies on.
         */
        const val TYPING_ID = "typing"
    }
}
