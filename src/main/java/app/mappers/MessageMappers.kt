package app.mappers

import android.app.Application
import app.chat.Message
import app.chat3.ChatSession
import app.conversations.wms.ChatMessage
import app.state.Chat
import app.util.TimeUtils
import chat.message.MessageEntity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import json.JsonUtils
import messagesremote.RemoteMessage
import java.util.Hashtable

/** The text of a stored message body ({"text": ...}); a body that is not such JSON is the text itself. */
private fun textOf(body: String?): String? = body?.let {
    // A missing or JSON-null "text" gives null. A body that is not an object, or whose "text" is
    // not a string, falls back to the whole body.
    runCatching { JsonParser.parseString(it).asJsonObject.get("text")?.takeUnless { text -> text.isJsonNull }?.asString }
        .getOrElse { _ -> body }
}

/**
 * Wraps text for storage, e.g. hi becomes {"text":"hi"}, which textOf reads back.
 */
private fun bodyOf(text: String?): String? = text?.let { JsonObject().apply { addProperty("text", it) }.toString() }

/**
 * Unreadable JSON becomes null, so one bad column does not fail the whole row.
 */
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

/**
 * Status is read back by ordinal, with Sent when out of range. MessageStatus must keep its order,
 * or stored rows change meaning.
 */
fun List<MessageEntity>.toMessages(application: Application, gson: Gson): List<Message> = map { it.toMessage(application, gson) }

/**
 * The rows of messages from the server. A message the visitor sent keeps the id the visitor's device gave it, so it
 * replaces the row written when it was sent, and its sender is this device's visitor (uniqueId).
 */
fun List<RemoteMessage>.toLocalMessages(
    application: Application, key: String?, conversationId: String?, chatId: String, sourceId: String?, uniqueId: String?, gson: Gson
): List<MessageEntity> = map { remote ->
    val time = remote.time ?: -1L
    // A message without a time gets -1 for both times. sourceId, when given, replaces
    // conversationId.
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

/**
 * The message of a real-time event ("msgid", "msg", "sender", "dname", "time", "meta", "typing") for its stored chat;
 * chatId is the id the event named the chat by. An info event (mtype 20) becomes an info message with its "mode".
 */
fun Hashtable<String, Any>.toChatMessage(chatId: String, chat: Chat): ChatMessage {
    val messageId = this["msgid"]?.toString()
    // A missing or non-positive time uses the server clock. That one value then serves as fallback
    // id, sequence and both times.
    val time = ChatSession.asLong(this["time"]).takeIf { it > 0 } ?: TimeUtils.getServerTime()
    val text = this["msg"]?.toString()
    val name = this["dname"]?.toString()
    val isInfo = ChatSession.asInt(this["mtype"]) == 20
    // Without "msgid" the id is the time as text, e.g. time 5 gives "5". uniqueID falls back to
    // msgid, then "". isTyping stays null only when "typing" is absent, so any event carrying it,
    // even false, is never stored as the last message.
    val message = Message(
        chat.conversationId, chat.visitorId, chat.id,
        messageType = if (isInfo) Message.MessageType.InfoMessage
            else this["message_type"]?.let { Message.MessageType.fromValue(it.toString()) } ?: Message.MessageType.Text,
        status = Message.MessageStatus.Sent,
        id = messageId ?: time.toString(),
        uniqueID = this["msguid"]?.toString() ?: messageId ?: "",
        message = text,
        serverTime = time,
        clientTime = time,
        sender = this["sender"]?.toString(),
        senderName = name,
        displayName = name,
        sequenceId = time,
        rChatId = chat.realChatId,
        meta = (this["meta"] as? Hashtable<*, *>)?.let { Gson().read(JsonUtils.toJson(it), Message.Meta::class.java) },
        isBot = ChatSession.asBoolean(this["isbot"]),
        isTyping = if (containsKey("typing")) ChatSession.asBoolean(this["typing"]) else null,
        infoMessage = if (isInfo) Message.InfoMessage(text, this["mode"]?.toString(), time.toString()) else null
    )
    // Without a display name the notification's sender is the sender id. isOwnerMessage is true
    // when the sender is this visitor.
    return ChatMessage(chat, chatId, message, messageId, name ?: message.sender, ChatSession.isVisitor(message.sender))
}

/** The message to store as the chat's last one; none while it is only the other side's typing state. */
fun ChatMessage.toMessage(application: Application, gson: Gson): Message? = message.takeIf { it.isTyping == null }
