/*
 * Reads and writes message rows in SQLite through two helpers: write runs its block on the IO
 * dispatcher and then notifies the messages content URI, and read runs its query on IO. Each
 * helper turns a thrown exception into a failed ApiResult. Most lookups build their WHERE clause
 * with filter, which matches only the columns given a non-null value. The rows come back in time
 * order, using the server time when it is above zero and the client time otherwise. observe turns
 * a query into a flow that runs again whenever write notifies. getAllMessages and
 * getMessagesByTypes return plain lists, so their exceptions reach the caller directly.
 */
package messageslocal

import android.content.ContentValues
import android.database.ContentObserver
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.chat.Message.MessageStatus
import app.chat.Message.MessageType
import app.result.ApiResult
import app.result.asApiResult
import chat.message.MessageEntity
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.Contracts.MessagesContract
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * The local message store: rows of table SIQ_MESSAGES, one per message of a chat (chat id and message id are
 * unique together, so saving a message again replaces it). Every change notifies the messages content URI, and
 * the observe calls give flows that emit the query's rows at once and again on each change.
 */
class ChatRepository {

    /**
     * Looked up on every use; when there is no app context this is null, and the ?. calls then
     * skip notifying and observing.
     */
    private val resolver get() = MobilistenInitProvider.getAppContext()?.contentResolver

    private fun db(): SQLiteDatabase = ChatProvider.database()

    /**
     * Any exception the block throws, including one from a failed query, becomes a failed
     * ApiResult instead of being thrown.
     */
    private suspend fun <T> read(block: () -> T): ApiResult<T> = withContext(Dispatchers.IO) { runCatching(block).asApiResult() }

    /**
     * Notification happens only after the block returns; a block that throws sends no notification
     * and yields a failure. A block that changes no rows still notifies.
     */
    private suspend fun write(block: (SQLiteDatabase) -> Unit): ApiResult<Unit> = withContext(Dispatchers.IO) {
        runCatching { block(db()); resolver?.notifyChange(MessagesContract.CONTENT_URI, null); Unit }.asApiResult()
    }

    /**
     * The count of changed rows is dropped, so an update that matches nothing still ends as a
     * success.
     */
    private fun update(db: SQLiteDatabase, values: ContentValues, where: String, vararg args: String) {
        db.update(TABLE, values, where, args)
    }

    /**
     * _id breaks ties between equal times, so rows with the same time keep their insertion order;
     * descending flips both keys. The cursor is closed by use, and generateSequence ends at the
     * first failed moveToNext.
     */
    private fun query(where: String?, args: List<String>, descending: Boolean = false, limit: Int? = null): List<MessageEntity> =
        db().query(TABLE, null, where, args.toTypedArray(), null, null, if (descending) "$TIME DESC, _id DESC" else "$TIME, _id", limit?.toString())
            .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.toEntity() else null }.toList() }

    /**
     * The ContentObserver has no Handler, so onChange runs the query again on the thread that
     * delivers the notification. trySend does not suspend: when the flow's buffer is full, that
     * emission is lost.
     */
    private fun observe(block: () -> List<MessageEntity>): Flow<List<MessageEntity>> = callbackFlow {
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                trySend(block())
            }
        }
        // notifyForDescendants is true, so a change notified on any URI below the messages URI
        // also re-runs the query.
        resolver?.registerContentObserver(MessagesContract.CONTENT_URI, true, observer)
        // Emits the current rows at once, so a collector does not wait for the first change.
        trySend(block())
        // Keeps the flow open until the collector cancels, then unregisters the observer so no
        // further queries run.
        awaitClose { resolver?.unregisterContentObserver(observer) }
    }.flowOn(Dispatchers.IO)

    suspend fun saveMessage(message: MessageEntity, isProactive: Boolean): ApiResult<Unit> = write {
        // IS_PROACTIVE is added on top of toValues, which does not set it. insertOrThrow throws
        // when the insert fails, and write turns that into a failed result.
        it.insertOrThrow(TABLE, null, message.toValues().apply { put("IS_PROACTIVE", isProactive) })
    }

    suspend fun addMessage(message: MessageEntity, isProactive: Boolean): ApiResult<Unit> = saveMessage(message, isProactive)

    /**
     * Rows saved here carry no IS_PROACTIVE value of their own.
     */
    suspend fun saveMessages(messages: List<MessageEntity>): ApiResult<Unit> = write { db ->
        db.beginTransaction()
        // All or nothing: if any insert throws, setTransactionSuccessful is skipped,
        // endTransaction rolls the batch back, and write returns the failure without notifying. A
        // successful batch sends a single notification.
        try {
            messages.forEach { db.insertOrThrow(TABLE, null, it.toValues()) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Rewrites a stored message (found by chat id and message id) with the given row. */
    suspend fun updateMessage(message: MessageEntity): ApiResult<Unit> = write {
        // The whole row is replaced by the entity's values, and IS_PROACTIVE is left as it was,
        // since toValues does not set it.
        update(it, message.toValues(), "CHATID = ? AND MSGID = ?", message.chatId, message.messageId)
    }

    suspend fun saveRespondedMessage(id: String, chatId: String, respondedMessage: String): ApiResult<Unit> = write {
        update(it, ContentValues().apply { put("RESPONDED_MESSAGE", respondedMessage) }, "CHATID = ? AND MSGID = ?", chatId, id)
    }

    /**
     * A null extras value is stored as NULL, which clears the column.
     */
    suspend fun updateMessageAttachment(id: String, chatId: String, extras: String?): ApiResult<Unit> = write {
        update(it, ContentValues().apply { put("EXTRAS", extras) }, "CHATID = ? AND MSGID = ?", chatId, id)
    }

    /** Gives the chat's messages (those of the key, or the one with the old id, when given) a new id and conversation id. */
    suspend fun updateMessageId(chatId: String, key: String?, oldMessageId: String?, messageId: String?, sourceId: String?) = write {
        // MSGID is rewritten only when both the old and the new id are given; CONVID is rewritten
        // only when sourceId is given.
        val values = ContentValues().apply {
            if (messageId != null && oldMessageId != null) put("MSGID", messageId)
            if (sourceId != null) put("CONVID", sourceId)
        }
        // With nothing to set the update is skipped, but write still notifies. Example: key null,
        // oldMessageId "a", messageId "b" and sourceId null give WHERE CHATID = ? AND MSGID = ?
        // with [chatId, "a"] and set MSGID to "b". A null oldMessageId drops the MSGID condition,
        // so every row of the chat (and key) gets the new CONVID.
        if (values.size() > 0) {
            val (where, args) = filter("CHATID" to chatId, "ACK_KEY" to key, "MSGID" to oldMessageId)
            it.update(TABLE, values, where, args.toTypedArray())
        }
    }

    suspend fun updateMessageStatus(chatId: String, messageId: String, status: MessageStatus): ApiResult<Unit> = write {
        // The status is stored by its ordinal, so reordering MessageStatus changes the meaning of
        // rows already stored.
        update(it, ContentValues().apply { put("STATUS", status.ordinal) }, "CHATID = ? AND MSGID = ?", chatId, messageId)
    }

    /** Sets the status of the chat's messages of the type. */
    suspend fun updateMessageTypeAndState(chatId: String, type: MessageType, status: MessageStatus): ApiResult<Unit> = write {
        update(it, ContentValues().apply { put("STATUS", status.ordinal) }, "CHATID = ? AND MSG_TYPE = ?", chatId, type.value)
    }

    /**
     * A null isRead stores NULL, which flag later reads back as null.
     */
    suspend fun setMessageReadStatus(chatId: String, messageId: String, isRead: Boolean?): ApiResult<Unit> = write {
        update(it, ContentValues().apply { put("READ_STATUS", isRead) }, "CHATID = ? AND MSGID = ?", chatId, messageId)
    }

    suspend fun updateMessageReadStatus(key: String?, chatId: String, messageId: String, isRead: Boolean): ApiResult<Unit> =
        write {
            // The chat screen names the message by its conversation (room) and unique id, a sync by chat and message id.
            val (where, args) = filter("ACK_KEY" to key)
            // With a null key, filter yields "1 = 1", so the clause stays valid. The arguments
            // follow the placeholders in order: the key's value first, then chatId twice, then
            // messageId twice.
            it.update(TABLE, ContentValues().apply { put("READ_STATUS", isRead) }, "$where AND (CHATID = ? OR CONVID = ?) AND (MSGID = ? OR MSGUID = ?)",
                (args + listOf(chatId, chatId, messageId, messageId)).toTypedArray())
        }

    suspend fun clearMessagesOfType(chatId: String, type: MessageType) = write {
        it.delete(TABLE, "CHATID = ? AND MSG_TYPE = ?", arrayOf(chatId, type.value))
    }

    /**
     * Deletes every row of the table, across all keys and chats.
     */
    suspend fun clearAllMessages() = write { it.delete(TABLE, null, null) }

    suspend fun clearChatHistory(key: String) = write { it.delete(TABLE, "ACK_KEY = ?", arrayOf(key)) }

    suspend fun clearMessages(chatId: String) = write { it.delete(TABLE, "CHATID = ?", arrayOf(chatId)) }

    suspend fun deleteMessage(chatId: String, messageId: String) = write {
        it.delete(TABLE, "CHATID = ? AND MSGID = ?", arrayOf(chatId, messageId))
    }

    /** Deletes the chat's messages except those whose ids are kept. */
    suspend fun deleteMessages(chatId: String, keepIds: List<String>) = write {
        // Each kept id gets its own placeholder. For example, ["a", "b"] gives NOT IN (?, ?) with
        // the arguments [chatId, "a", "b"]. SQLite accepts an empty list, so an empty keepIds
        // deletes every message of the chat.
        it.delete(TABLE, "CHATID = ? AND MSGID NOT IN (${keepIds.joinToString { "?" }})", arrayOf(chatId) + keepIds)
    }

    /** Deletes the chat's messages of the type that have the status. */
    suspend fun deleteMessages(chatId: String, type: MessageType, status: MessageStatus) = write {
        // The status is bound as the text of its ordinal, matching how updateMessageStatus stores
        // it.
        it.delete(TABLE, "CHATID = ? AND MSG_TYPE = ? AND STATUS = ?", arrayOf(chatId, type.value, status.ordinal.toString()))
    }

    /** Shows the chat's message as typing (true), or as itself (null). */
    suspend fun setTyping(chatId: String, messageId: String, isTyping: Boolean?) = write {
        // A null isTyping stores NULL.
        update(it, ContentValues().apply { put("IS_TYPING", isTyping) }, "CHATID = ? AND MSGID = ?", chatId, messageId)
    }

    /** Moves the chat's messages (those of the key, when given) to another chat id and server conversation. */
    suspend fun moveMessages(fromChatId: String, key: String?, toChatId: String, sourceId: String?) = write {
        // CONVID moves only when sourceId is given. A null key moves every message of the chat.
        val values = ContentValues().apply {
            put("CHATID", toChatId)
            if (sourceId != null) put("CONVID", sourceId)
        }
        val (where, args) = filter("CHATID" to fromChatId, "ACK_KEY" to key)
        it.update(TABLE, values, where, args.toTypedArray())
    }

    /** Deletes the chat's messages older than the time. */
    suspend fun trimMessages(chatId: String, time: Long?) = write {
        // The arguments are bound as text, so CAST makes the comparison numeric. A null time
        // deletes nothing but still notifies.
        if (time != null) it.delete(TABLE, "CHATID = ? AND $TIME < CAST(? AS INTEGER)", arrayOf(chatId, time.toString()))
    }

    /**
     * Loads every matching row and gives their count, so the result is 0 when none match.
     */
    suspend fun isMessageExists(key: String, type: MessageType): ApiResult<Int> =
        read { query("ACK_KEY = ? AND MSG_TYPE = ?", listOf(key, type.value)).size }

    suspend fun getMessage(key: String?, chatId: String?, sourceId: String?, messageId: String?): ApiResult<MessageEntity?> = read {
        // Null arguments are left out of the match; with all four null, the result is the oldest
        // row of the whole table.
        val (where, args) = filter("ACK_KEY" to key, "CHATID" to chatId, "CONVID" to sourceId, "MSGID" to messageId)
        query(where, args, limit = 1).firstOrNull()
    }

    /** The chat's first (top) or last message. */
    suspend fun getEdgeMessage(chatId: String, sourceId: String, isTop: Boolean): ApiResult<MessageEntity?> = read {
        // An empty sourceId counts as not given. isTop sorts ascending, which gives the oldest
        // message; otherwise the newest comes first.
        val (where, args) = filter("CHATID" to chatId, "CONVID" to sourceId.ifEmpty { null })
        query(where, args, descending = !isTop, limit = 1).firstOrNull()
    }

    suspend fun getLastMessage(chatId: String) = last("CHATID" to chatId)

    /**
     * IS_PROACTIVE is compared with the text "1", meaning true as saveMessage stores it.
     */
    suspend fun getLastProactiveMessage(chatId: String) = last("CHATID" to chatId, "IS_PROACTIVE" to "1")

    suspend fun getLastMessageByAcknowledgementKey(key: String) = last("ACK_KEY" to key)

    suspend fun getLastProactiveMessageByAcknowledgementKey(key: String) = last("ACK_KEY" to key, "IS_PROACTIVE" to "1")

    /**
     * Newest first by time, then by _id, so the first row is the latest message matching every
     * given column.
     */
    private suspend fun last(vararg columns: Pair<String, String?>): ApiResult<MessageEntity?> = read {
        val (where, args) = filter(*columns)
        query(where, args, descending = true, limit = 1).firstOrNull()
    }

    /**
     * Not wrapped in an ApiResult: a failing query throws to the caller.
     */
    suspend fun getAllMessages(key: String): List<MessageEntity> = withContext(Dispatchers.IO) { query("ACK_KEY = ?", listOf(key)) }

    suspend fun getMessagesByTypes(chatId: String, sourceId: String?, types: List<MessageType>): List<MessageEntity> =
        withContext(Dispatchers.IO) {
            val (where, args) = filter("CHATID" to chatId, "CONVID" to sourceId)
            // CHATID is always given, so where never falls back to "1 = 1". An empty types list
            // gives IN (), which matches no row and yields an empty list.
            query("$where AND MSG_TYPE IN (${types.joinToString { "?" }})", args + types.map { it.value })
        }

    suspend fun getMessages(sourceId: String, chatId: String): ApiResult<List<MessageEntity>> = read {
        val (where, args) = filter("CHATID" to chatId, "CONVID" to sourceId.ifEmpty { null })
        query(where, args)
    }

    /**
     * For each row, the subquery picks the _id of its chat's newest row (same time rule, then
     * highest _id), so exactly one row per chat remains. Example: rows 1 (server time 0, client
     * time 50) and 2 (server time 40) give times 50 and 40, so row 1 is kept.
     */
    suspend fun getLastMessages(): ApiResult<List<MessageEntity>> = read { lastMessages() }

    /**
     * runCatching covers only building the flow; a query that fails later is raised to the flow's
     * collector.
     */
    fun observeLastMessages(): ApiResult<Flow<List<MessageEntity>>> = runCatching { observe { lastMessages() } }.asApiResult()

    fun observeMessages(key: String?, chatId: String?): ApiResult<Flow<List<MessageEntity>>> = runCatching {
        // The clause is built once when the flow is made, and every change re-runs that same
        // query.
        val (where, args) = filter("ACK_KEY" to key, "CHATID" to chatId)
        observe { query(where, args) }
    }.asApiResult()

    fun observeMessagesByType(key: String?, chatId: String?, type: MessageType): ApiResult<Flow<List<MessageEntity>>> = runCatching {
        val (where, args) = filter("ACK_KEY" to key, "CHATID" to chatId, "MSG_TYPE" to type.value)
        observe { query(where, args) }
    }.asApiResult()

    /** The last message of each chat. */
    private fun lastMessages(): List<MessageEntity> =
        query("_id = (SELECT l._id FROM $TABLE l WHERE l.CHATID = $TABLE.CHATID ORDER BY " +
            "(CASE WHEN l.SERVER_TIME > 0 THEN l.SERVER_TIME ELSE l.CLIENT_TIME END) DESC, l._id DESC LIMIT 1)", emptyList())

    /** A WHERE clause matching each column whose value is given (all rows when none is). */
    private fun filter(vararg columns: Pair<String, String?>): Pair<String, List<String>> {
        // Example: ("CHATID" to "c", "ACK_KEY" to null) gives "CHATID = ?" with ["c"]; with no
        // values given, the result is "1 = 1" with no arguments.
        val given = columns.filter { it.second != null }
        return (given.joinToString(" AND ") { "${it.first} = ?" }.ifEmpty { "1 = 1" }) to given.map { it.second!! }
    }

    /**
     * Sets neither _id nor IS_PROACTIVE.
     */
    private fun MessageEntity.toValues() = ContentValues().apply {
        put("ACK_KEY", acknowledgementKey)
        put("CONVID", conversationId)
        put("CHATID", chatId)
        put("RCHATID", rChatId)
        put("SEQUENCE_ID", sequenceId)
        put("MSG_TYPE", messageType)
        put("STATUS", status)
        put("MSGID", messageId)
        put("MSGUID", messageUID)
        put("MESSAGE", message)
        put("SENDER", sender)
        put("DNAME", displayName)
        put("ATTACHMENT", attachment)
        put("META", meta)
        put("RESPONDED_MESSAGE", respondedMessage)
        put("IS_BOT", isBot)
        put("READ_STATUS", readStatus)
        put("IS_TYPING", isTyping)
        put("EXTRAS", extras)
        put("SERVER_TIME", time.serverTime)
        put("CLIENT_TIME", time.clientTime)
        put("PREVIOUS_MESSAGE_TIME", time.previousMessageTime)
        put("ATTACHMENT_ID", attachmentId)
    }

    /**
     * getColumnIndexOrThrow throws when the column is missing from the cursor, and a NULL cell
     * reads as null.
     */
    private fun Cursor.text(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    private fun Cursor.long(column: String): Long? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    /**
     * Any non-zero value reads as true.
     */
    private fun Cursor.flag(column: String): Boolean? = long(column)?.let { it != 0L }

    /**
     * CHATID and MSGID must be non-null, or !! throws and fails the whole read. A null MSGUID
     * becomes "", a null IS_BOT becomes false, and each missing time becomes -1.
     */
    private fun Cursor.toEntity() = MessageEntity(
        acknowledgementKey = text("ACK_KEY"),
        conversationId = text("CONVID"),
        chatId = text("CHATID")!!,
        rChatId = text("RCHATID"),
        sequenceId = long("SEQUENCE_ID"),
        messageType = text("MSG_TYPE"),
        status = long("STATUS")?.toInt(),
        messageId = text("MSGID")!!,
        messageUID = text("MSGUID").orEmpty(),
        message = text("MESSAGE"),
        sender = text("SENDER"),
        displayName = text("DNAME"),
        attachment = text("ATTACHMENT"),
        meta = text("META"),
        respondedMessage = text("RESPONDED_MESSAGE"),
        isBot = flag("IS_BOT") == true,
        readStatus = flag("READ_STATUS"),
        isTyping = flag("IS_TYPING"),
        extras = text("EXTRAS"),
        time = MessageEntity.Time(long("SERVER_TIME") ?: -1, long("CLIENT_TIME") ?: -1, long("PREVIOUS_MESSAGE_TIME") ?: -1),
        attachmentId = text("ATTACHMENT_ID")
    )

    /**
     * A server time of 0 or below falls back to the client time. For example, SERVER_TIME 0 with
     * CLIENT_TIME 70 sorts at 70.
     */
    private companion object {
        const val TABLE = "SIQ_MESSAGES"

        /** A message's time: the server's when known, else the device's. */
        const val TIME = "(CASE WHEN SERVER_TIME > 0 THEN SERVER_TIME ELSE CLIENT_TIME END)"
    }
}
