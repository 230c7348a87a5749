package app.chat.data

import conversations.data.ConversationsRepository

/** The chat's conversation on the server. */
class MessageDataSource(private val repository: ConversationsRepository) {

    /**
     * Suspends until the repository's join returns, so call it from a coroutine.
     */
    suspend fun join(chatId: String, conversationId: String) = repository.join(chatId, conversationId)
}
