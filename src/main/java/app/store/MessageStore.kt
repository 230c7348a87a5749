package app.store

import android.app.Application
import app.chat.Message
import app.state.Chat
import app.state.Metadata
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.runBlocking

/**
 * The message store as the chat screen's senders and the live events reach it: the chat open on screen, and the
 * message rows of a chat (MessagesRepositoryImpl), written from the caller's own thread.
 */
object MessageStore {

    /** The chat the chat screen shows now; null while none is open. */
    @Volatile
    var activeChatId: String? = null

    /**
     * Returns the object itself; the application argument is not used.
     */
    @JvmStatic
    fun getInstance(application: Application) = this

    /**
     * Looked up on each use, with the SDK's own application rather than any argument.
     */
    private val repository: MessagesRepositoryImpl
        get() = MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application())

    /** Sets the status of the chat's message with this id (Sending, Sent, Failure). */
    @JvmStatic
    fun updateMessageStatus(chatId: String, messageId: String, status: Message.MessageStatus) {
        // runBlocking holds the calling thread until the status is written.
        runBlocking { repository.updateMessageStatus(chatId, messageId, status) }
    }

    /** The chat's next sequence id: one more than the last one known, or than the highest stored for its messages. */
    @JvmStatic
    fun computeSequenceId(lastSequenceId: Long, chatId: String): Long =
        ChatProvider.rawQuery("SELECT MAX(SEQUENCE_ID) FROM SIQ_MESSAGES WHERE CHATID = ?", arrayOf(chatId)).use {
            // The larger of the two, plus one: last 5 and stored maximum 9 give 10; with neither
            // known, 1.
            maxOf(lastSequenceId, if (it.moveToFirst()) it.getLong(0) else 0L) + 1
        }

    /** A message of the chat from the given sender at this time (its id); comment is what a resend sends again. */
    @JvmStatic
    fun buildMessage(
        chat: Chat, text: String?, time: Long, sender: String?, senderName: String?, comment: String?,
        type: Message.MessageType, status: Message.MessageStatus
    ): Message = Message(
        chat.conversationId, chat.visitorId, chat.id, type, status, time.toString(), time.toString(), text, comment,
        time, time, sender, senderName, senderName
    )

    /** The meta of a form question: the visitor field it asks for, its suggestions, and whether it can be skipped. */
    @JvmStatic
    fun buildFormMeta(meta: Metadata?): Message.Meta? = meta?.let {
        // Null meta gives null; only these three values are carried over.
        Message.Meta(suggestions = it.suggestions, isSkippable = it.isSkippable, fieldName = it.fieldName)
    }

    /** Stores the message; with a sync time it shows as typing that long first (MessagesRepositoryImpl.syncMessage). */
    @JvmStatic
    fun saveMessage(message: Message, syncTime: Long, isProactive: Boolean) {
        // Holds the calling thread until the message is stored.
        runBlocking { repository.syncMessage(message, syncTime, isProactive) }
    }
}
