package app.repository

import app.chat.Message
import app.result.ApiResult
import chat.messages.data.MessagesRepositoryImpl
import java.io.File

/** Sends the visitor's messages through the messages repository. */
class ChatRepository(private val repository: MessagesRepositoryImpl) {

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
}
