package app.repository

import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.MobilistenInitProvider
import messageslocal.ChatRepository as LocalMessages

/** A message's typing state in the store: a message shown as typing is a bot's answer that is still being written. */
class MessageApi(private val repository: MessagesRepositoryImpl) {

    /**
     * For callers that have no repository: it uses the application's MessagesRepositoryImpl.
     */
    constructor() : this(MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application()))

    /**
     * The typing flag reaches the local store as true, false or null. resetMessageStatus is the
     * only path here that passes null.
     */
    private val localMessages by lazy { LocalMessages() }

    /** Shows the chat's message as typing (true) or as itself. */
    suspend fun updateMessageStatus(chatId: String, messageId: String, isTyping: Boolean) =
        localMessages.setTyping(chatId, messageId, isTyping)

    /** Shows the chat's message as itself again. */
    suspend fun resetMessageStatus(chatId: String, messageId: String) = localMessages.setTyping(chatId, messageId, null)
}
