package app.chat2

import app.chat.Message
import app.chat3.ChatForm
import app.chat3.ChatSession
import app.state.Chat

/** The visitor's messages of a chat as the chat screen builds them, before they are stored and sent. */
object MessageBuilder {

    /** A message of the chat from the sender (name, id) at this time (its id); null without a chat. */
    fun buildMessage(
        chat: Chat?, text: String?, time: Long, senderName: String?, senderId: String?, comment: String?,
        type: Message.MessageType, status: Message.MessageStatus
    ): Message? = chat?.let {
        // The time, as text, fills both ids and, as a number, both times; senderName fills both
        // name fields. Time 42 gives the ids "42" and the times 42.
        Message(
            it.convID, it.visitorId, it.chid, type, status, time.toString(), time.toString(), text, comment, time, time,
            senderId, senderName, senderName
        )
    }

    /** The same, with the sender's id before their name. */
    fun build(
        chat: Chat?, text: String?, time: Long, senderId: String?, senderName: String?, comment: String?,
        type: Message.MessageType, status: Message.MessageStatus
    ): Message? = buildMessage(chat, text, time, senderName, senderId, comment, type, status)

    /** The visitor's message of the chat: the visitor (name; email unused in messages) sends it from this device. */
    fun createMessage(
        chat: Chat?, text: String?, time: Long, visitorName: String?, visitorEmail: String?, comment: String? = null,
        type: Message.MessageType = Message.MessageType.Text, status: Message.MessageStatus = Message.MessageStatus.Sending
    ): Message? = buildMessage(chat, text, time, visitorName, ChatSession.getSenderId(), comment, type, status)

    /** The meta of a form question's answer: the question's suggestions, the visitor field it fills, and whether it may be skipped. */
    fun buildMeta(question: ChatForm.Question): Message.Meta? = Message.Meta(
        suggestions = question.suggestions?.toList()?.filterNotNull(), isSkippable = question.isSkippable, fieldName = question.field?.name
    )
}
