package app.repository

import app.chat.Message
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.MobilistenInitProvider

/** Stores messages of the other side in one go. */
class MessageSyncer(private val repository: MessagesRepositoryImpl) {

    constructor() : this(MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application()))

    /** Stores the messages, each shown as typing when isTyping is true. */
    suspend fun syncMessages(messages: List<Message>, isTyping: Boolean) {
        // Messages are stored one by one in list order. When isTyping is false, each keeps its own
        // isTyping.
        messages.forEach { repository.syncMessage(if (isTyping) it.copy(isTyping = true) else it, null, false) }
    }
}
