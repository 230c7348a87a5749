package conversations.api

import app.chat.Message
import app.result.ApiResult
import chat.messages.data.MessagesRepositoryImpl
import kotlinx.coroutines.flow.Flow

/** The conversation list's view of the messages: the last message of each chat. */
class ConversationApi(private val repository: MessagesRepositoryImpl) {

    /**
     * A single read of the last messages; no updates follow.
     */
    suspend fun getLastMessages(): ApiResult<List<Message>> = repository.getLastMessagesList()

    /** The last messages of the chats, again whenever the stored messages change. */
    suspend fun getLastMessagesFlow(): ApiResult<Flow<List<Message>>> = repository.observeLastMessages()
}
