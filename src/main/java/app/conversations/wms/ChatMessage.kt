package app.conversations.wms

import app.chat.Message
import app.state.Chat

/**
 * A message of the real-time connection for a chat stored here: the message itself, and what its in-app notification
 * shows. chid is the stored chat's id; chatId the id the event named the chat by (its chat id or its real-time id).
 * messageId is the event's message id, null for an event that is no message yet (the other side typing).
 */
class ChatMessage(
    val chat: Chat,
    val chatId: String?,
    val message: Message,
    val messageId: String?,
    val sender: String?,
    val isOwnerMessage: Boolean
) {
    /**
     * Read from the stored chat each time. It can differ from chatId when the event named the chat
     * by its real-time id.
     */
    val chid: String?
        get() = chat.id

    /** The title of the message's notification: the chat's question. */
    val title: String?
        get() = chat.question
}

/** The message's text as a notification shows it: its text, an info message's text, or its file's name. */
val Message.formattedMessage: String?
    get() = message ?: infoMessage?.message ?: attachment?.fileName
