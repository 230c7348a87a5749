package app.tasks

import app.chat.Message
import app.chat3.ChatSession
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.runBlocking

/**
 * Sends the visitor's question of a chat the app started (proactive) to its server conversation, under the time the
 * question was asked, once the real-time connection is up.
 */
class SendQuestionThread(
    private val question: String?,
    private val questionTime: String?,
    private val chatId: String?,
    private val key: String?
) : Thread() {

    override fun run() {
        // A missing chat, visitor id or non-blank question ends the run without sending anything.
        val chat = ChatSession.getChat(chatId) ?: return
        val conversation = chat.visitorId ?: return
        val text = question?.takeIf { it.isNotBlank() } ?: return
        // Without a question time, the current clock serves as the message id.
        val messageId = questionTime?.takeIf { it.isNotEmpty() } ?: System.currentTimeMillis().toString()
        // Holds this thread, not the one that started it, until the send returns.
        runBlocking {
            MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application()).sendMessage(
                key, chat.id, conversation, messageId, text, Message.MessageType.Question, null, null, null, null, false
            )
        }
    }
}
