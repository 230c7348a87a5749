package utils

import app.chat3.ChatSession
import app.store.MessageStore

/** The chat session the chat screen has open: its chat, once the server started it, and its server conversation. */
object ChatStore {

    /**
     * A chat counts as started only once it has a visitorId, so both getters return null before
     * then.
     */
    private fun started() = ChatSession.getChat(MessageStore.activeChatId)?.takeIf { it.visitorId != null }

    /** The open chat's id; null while no started chat is open. */
    fun getChatId(): String? = started()?.id

    /** The open chat's server conversation; null while no started chat is open. */
    fun getConversation(): String? = started()?.visitorId
}
