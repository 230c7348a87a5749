package app.mappers

import android.app.Application
import app.chat.Message
import chat.message.MessageEntity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import messagesremote.RemoteMessage

/** The text of a stored message body ({"text": ...}); a body that is not such JSON is the text itself. */
private fun textOf(body: String?): String? = body?.let {
    runCatching { JsonParser.parseString(it).asJsonObject.get("text")?.takeUnless { text -> text.isJsonNull }?.asString }
        .getOrElse { _ -> body }
}

private fun bodyOf(text: String?): String? = text?.let { JsonObject().apply { addProperty("text", it) }.toString() }

private fun <T> Gson.read(json: String?, type: Class<T>): T? = json?.let { runCatching { fromJson(it, type) }.getOrNull() }

/** The stored row of a message. */
fun Message.toChatMessage(gson: Gson): MessageEntity = MessageEntity(
    acknowledgementKey, conversationId, chatId, rChatId, sequenceId,
    messageType = messageType.value,
    status = status.ordinal,
    messageId = id,
    messageUID = uniqueID,
    message = bodyOf(message ?: comment),
    sender = sender,
    displayName = displayName ?: senderName,
    attachment = attachment?.let { gson.toJson(it) },
    meta = meta?.let { gson.toJson(it) },
    respondedMessage = respondedMessage?.let { gson.toJson(it) },
    isBot = isBot,
    readStatus = isRead,
    isTyping = isTyping,
    extras = extras?.let { gson.toJson(it) },
    time = MessageEntity.Time(serverTime, clientTime, previousMessageTime),
    attachmentId = attachment?.attachmentId
)

fun List<Message>.toChatMessages(gson: Gson): List<MessageEntity> = map { it.toChatMessage(gson) }

/** The message of a stored row: its text is both the message and the comment (what a retry sends again). */
fun MessageEntity.toMessage(application: Application, gson: Gson): Message = textOf(message).let { text ->
    Message(
        acknowledgementKey, conversationId, chatId,
        messageType = Message.MessageType.fromValue(messageType ?: ""),
        status = Message.MessageStatus.values().getOrElse(status ?: -1) { Message.MessageStatus.Sent },
        id = messageId,
        uniqueID = messageUID,
        message = text,
        comment = text,
        serverTime = time.serverTime,
        clientTime = time.clientTime,
        sender = sender,
        senderName = displayName,
        displayName = displayName,
        sequenceId = sequenceId,
        rChatId = rChatId,
        attachment = gson.read(attachment, Message.Attachment::class.java),
        meta = gson.read(meta, Message.Meta::class.java),
        respondedMessage = gson.read(respondedMessage, Message.RespondedMessage::class.java),
        isBot = isBot,
        isRead = readStatus,
        isTyping = isTyping,
        extras = gson.read(extras, Message.Extras::class.java),
        previousMessageTime = time.previousMessageTime
    )
}

fun List<MessageEntity>.toMessages(application: Application, gson: Gson): List<Message> = map { it.toMessage(application, gson) }

/**
 * The rows of messages from the server. A message the visitor sent keeps the id the visitor's device gave it, so it
 * replaces the row written when it was sent, and its sender is this device's visitor (uniqueId).
 */
fun List<RemoteMessage>.toLocalMessages(
    application: Application, key: String?, conversationId: String?, chatId: String, sourceId: String?, uniqueId: String?, gson: Gson
): List<MessageEntity> = map { remote ->
    val time = remote.time ?: -1L
    MessageEntity(
        key, sourceId ?: conversationId, chatId,
        messageType = remote.messageType ?: Message.MessageType.Text.value,
        status = Message.MessageStatus.Sent.ordinal,
        messageId = remote.clientMessageId ?: remote.id,
        messageUID = remote.id,
        message = bodyOf(remote.message),
        sender = if (remote.senderType == "visitor") uniqueId else remote.senderId,
        displayName = remote.senderName,
        attachment = remote.attachment?.toString(),
        meta = remote.meta?.toString(),
        isBot = remote.senderType == "bot",
        readStatus = remote.read,
        time = MessageEntity.Time(serverTime = time, clientTime = time),
        attachmentId = remote.attachment?.get("attachment_id")?.takeUnless { it.isJsonNull }?.asString
    )
}
