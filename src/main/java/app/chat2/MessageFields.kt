package app.chat2

import app.chat.Message
import app.chat.Message.Meta

// The message model (app.chat.Message) under the names the chat screen reads and builds it by.

val Message.messageId: String
    get() = id

/**
 * The raw text of the message, which may be null.
 */
val Message.content: String?
    get() = message

val Message.uniqueId: String
    get() = uniqueID

/**
 * Null when the read state is not known.
 */
val Message.readStatus: Boolean?
    get() = isRead

/** The message's time: the server's, or the device's while the server has given none. */
val Message.time: Long
    get() = if (serverTime > 0) serverTime else clientTime

/**
 * The message's isBot flag, read through a function call.
 */
fun Message.isBot(): Boolean = isBot

/** A pending time of the message (the wait a bot asked for); the server gives none here. */
val Message.pendingTime: Long?
    get() = null

/** Whether the message hides the visitor's input (its meta's hide_input). */
val Message.isInputDisabled: Boolean
    get() = meta?.hideInput == true

/** Whether the other side is still writing its answer: the message is a typing row. */
val Message.isWaitingForReply: Boolean
    get() = isTyping == true

/**
 * JvmName keeps this from clashing with the getter of the messageId extension property, which has
 * the same JVM signature.
 */
@JvmName("messageIdOf")
fun Message.getMessageId(): String = id

/**
 * JvmName keeps this from clashing with the getter of the time extension property. It gives the
 * server's time when that is above 0, otherwise the client's.
 */
@JvmName("timeOf")
fun Message.getTime(): Long = time

/**
 * Java callers see this as senderOf(message).
 */
@JvmName("senderOf")
fun Message.getSender(): String? = sender

/**
 * Falls back to senderName when there is no display name.
 */
@JvmName("displayNameOf")
fun Message.getDisplayName(): String? = displayName ?: senderName

@JvmName("attachmentOf")
fun Message.getAttachment(): Message.Attachment? = attachment

@JvmName("messageTypeOf")
fun Message.getMessageType(): Message.MessageType = messageType

@JvmName("contentOf")
fun Message.getContent(): String? = message

@JvmName("fileNameOf")
fun Message.Attachment.getFileName(): String? = fileName

/**
 * Null when the meta does not say whether the question may be skipped.
 */
val Meta.skippable: Boolean?
    get() = isSkippable

/** The wait (seconds) before a bot's message shows: its typing delay. */
val Meta.delaySeconds: Long?
    get() = typingDelay

/**
 * The meta's input card, read through a function call.
 */
fun Meta.inputCard(): Meta.InputCard? = inputCard

/** The builder of messages, under the name the chat screen calls it by. */
val Message.Companion.factory: Message.Companion
    get() = this

/** A message that answers another one (respondedMessage), with the same arguments as create. */
fun Message.Companion.create(
    acknowledgementKey: String, conversationId: String?, chatId: String, messageType: Message.MessageType,
    status: Message.MessageStatus, msgId: Long, uniqueID: String, message: String?, serverTime: Long, clientTime: Long,
    sender: String?, senderName: String?, respondedMessage: Message.RespondedMessage?
): Message = createWithRespondedMessage(
    acknowledgementKey, conversationId, chatId, messageType, status, msgId, uniqueID, message, serverTime, clientTime,
    sender, senderName, respondedMessage
)

/**
 * A copy of the message under the chat screen's names: messageStatus is its status, text its message, requestId and
 * tempId its ids, createdTimeMillis its client time, lastUpdatedTimeMillis and timestamp its server time, botTyping its
 * typing state; cardData goes into its meta, and a masked message shows no sender name.
 */
fun Message.copy(
    messageStatus: Message.MessageStatus = status,
    text: String? = message,
    sender: String? = this.sender,
    displayName: String? = this.displayName,
    isMasked: Boolean = false,
    messageType: Message.MessageType = this.messageType,
    requestId: String = id,
    tempId: String = uniqueID,
    createdTimeMillis: Long = clientTime,
    lastUpdatedTimeMillis: Long = serverTime,
    timestamp: Long = lastUpdatedTimeMillis,
    meta: Meta? = this.meta,
    cardData: Meta.CardData? = null,
    isBot: Boolean = this.isBot,
    botTyping: Boolean? = isTyping
): Message = copy(
    status = messageStatus, message = text, sender = sender, displayName = if (isMasked) null else displayName,
    messageType = messageType, id = requestId, uniqueID = tempId, clientTime = createdTimeMillis, serverTime = timestamp,
    meta = if (cardData != null) (meta ?: Meta()).copy(cardData = cardData) else meta, isBot = isBot, isTyping = botTyping
)
