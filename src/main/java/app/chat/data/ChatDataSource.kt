/*
 * Hands the clearing of stored chats to the conversations repository.
 */
package app.chat.data

import conversations.data.ConversationsRepository

/** The stored chats. */
class ChatDataSource(private val repository: ConversationsRepository) {

    fun clearChats() = repository.clearChats()
}
