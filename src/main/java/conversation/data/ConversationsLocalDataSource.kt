/*
 * Reads and writes per-chat columns of the conversations table, always selecting the row by
 * CHATID. Most writes go through a ContentResolver obtained lazily from the app context.
 * updateDraft and updateVisitorFieldValue instead use a resolver supplied by the caller, and
 * getSyncTime reads through a raw query on ChatProvider. Suspend methods run on the IO dispatcher.
 * updateDraft, updateConversation, getSyncTime and updateSyncTime wrap their work in runCatching
 * and return an API result, while updateChatQueueDetails and updateVisitorFieldValue let
 * exceptions reach the caller; callers share one instance through getInstance.
 */
package conversation.data

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import c9.isGreaterThan
import c9.orDefault
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.Contracts.ConversationsContract
import app.result.asApiResult as toApiResult
import app.util.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.chat.Message
import com.google.gson.Gson
import app.context.AppContextProvider
import app.chat3.ChatSession

class ConversationsLocalDataSource private constructor() {
    /**
     * Resolved on first use and then cached; if no app context was available at that moment it
     * stays null, and every write through it is silently skipped.
     */
    private val contentResolver: ContentResolver? by lazy {
        MobilistenInitProvider
            .getAppContext()
            ?.contentResolver
    }
    private val gson: Gson by lazy { AppContextProvider.serializer() }

    companion object {
        private var INSTANCE: ConversationsLocalDataSource? = null
        private val lock = Any()
        /**
         * Fallback used for a missing or below-1 timeout, and again for the stored queue end value
         * when the converted seconds come out as zero or less.
         */
        private const val DEFAULT_TIMEOUT = 60L

        /**
         * Returns the cached instance when set; otherwise creates one under the lock and stores
         * it.
         */
        fun getInstance(): ConversationsLocalDataSource =
            INSTANCE ?: synchronized(lock) {
                ConversationsLocalDataSource().also { INSTANCE = it }
            }
    }

    suspend fun updateChatQueueDetails(
        chatId: String,
        queuePosition: Long?,
        queueTimeout: Long?
    ) = withContext(Dispatchers.IO) {
        // A missing position becomes 0, which skips the update below; a missing or below-1 timeout
        // falls back to 60.
        val position = queuePosition.orDefault(0L)
        val timeout = queueTimeout.orDefault(DEFAULT_TIMEOUT)
        val finalTimeout = if (timeout >= 1L) timeout else DEFAULT_TIMEOUT

        // Only a positive queue position writes the queue columns; 0 or a negative position leaves
        // the row untouched.
        if (position > 0L) {
            val values =
                ContentValues().apply {
                    put("SHOW_QUEUE", 1)
                    put("QUEUEPOSITION", position)
                    put("QUEUE_START_TIME", TimeUtils.getCurrentTime())

                    // The timeout is divided by 1000, so 45000 gives 45 seconds, while the default
                    // 60 or any value under 1000 gives 0 and is replaced by 60; QUEUE_END_TIME
                    // stores this duration, not a clock time.
                    val seconds = finalTimeout / 1000
                    val totalTime = if (seconds <= 0L) DEFAULT_TIMEOUT else seconds

                    put("QUEUE_END_TIME", totalTime)
                }
            // A null resolver makes this a no-op, and the updated row count is discarded.
            contentResolver?.update(
                ConversationsContract.CONTENT_URI,
                values,
                "CHATID=?",
                arrayOf(chatId)
            )
        }
    }

    /**
     * Uses the caller's resolver and runs on the calling thread; a null draft writes NULL to
     * DRAFT, and a failure becomes an error result instead of throwing.
     */
    fun updateDraft(contentResolver: ContentResolver, chatId: String, draft: String?) =
        runCatching {
            val values = ContentValues().apply { put("DRAFT", draft) }
            contentResolver.update(
                ConversationsContract.CONTENT_URI,
                values,
                "CHATID = ?",
                arrayOf(chatId)
            )

            // Drops the updated row count so the result carries Unit.
            Unit
        }.toApiResult()

    /**
     * Only non-null arguments become columns, so null leaves a column unchanged rather than
     * clearing it; for example, passing only unreadCount = 0 updates just UNREAD_COUNT.
     * lastMessage is stored as its Gson JSON text.
     */
    suspend fun updateConversation(
        chatId: String,
        lastModified: Long? = null,
        isBotAttender: Boolean? = null,
        unreadCount: Int? = null,
        attender: String? = null,
        attenderEmail: String? = null,
        attenderId: String? = null,
        attenderImgKey: String? = null,
        lastMessage: Message? = null,
        timerStartTime: Long? = null,
        timerEndTime: Long? = null
    ) = withContext(Dispatchers.IO) {
        runCatching {
            val values =
                ContentValues().apply {
                    lastModified?.let { put("LMTIME", it) }
                    isBotAttender?.let { put("ISBOTATTENDER", it) }
                    unreadCount?.let { put("UNREAD_COUNT", it) }
                    attender?.let { put("ATTENDER", it) }
                    attenderEmail?.let { put("ATTENDER_EMAIL", it) }
                    attenderId?.let { put("ATTENDER_ID", it) }
                    attenderImgKey?.let { put("ATTENDER_IMGKEY", it) }
                    lastMessage?.let { put("LASTMSG", gson.toJson(it)) }
                    timerStartTime?.let { put("TIMER_START_TIME", it) }
                    timerEndTime?.let { put("TIMER_END_TIME", it) }
                }
            // When every optional argument is null, no update is issued at all.
            if (values.size().isGreaterThan(0)) {
                contentResolver?.update(
                    ConversationsContract.CONTENT_URI,
                    values,
                    "CHATID = ?",
                    arrayOf(chatId)
                )
            }

            Unit
        }.toApiResult().map { Unit }
    }

    /**
     * Reads SYNC_TIME from the first matching SIQ_CONVERSATIONS row; no row, a NULL column or a
     * failed query all yield null.
     */
    suspend fun getSyncTime(chatId: String) = withContext(Dispatchers.IO) {
        runCatching {
            var syncTime: Long? = null
            var cursor: Cursor? = null
            // The inner runCatching logs and swallows failures, so the outer result is a success
            // holding null even when the read fails.
            runCatching {
                cursor =
                    ChatProvider.rawQuery(
                        "SELECT * FROM SIQ_CONVERSATIONS WHERE CHATID = ?",
                        arrayOf(chatId)
                    )
                if (cursor?.moveToFirst() == true) {
                    val index = cursor!!.getColumnIndexOrThrow("SYNC_TIME")
                    if (!cursor!!.isNull(index)) {
                        syncTime = cursor!!.getLong(index)
                    }
                }
            }.onFailure {
                ChatSession.logException(it)
            }.also {
                // Closes the cursor whether the query succeeded or failed.
                cursor?.close()
            }
            syncTime
        }.toApiResult()
    }

    /**
     * A null lastSync clears SYNC_TIME, which getSyncTime then reports as null.
     */
    suspend fun updateSyncTime(chatId: String, lastSync: Long?) = withContext(Dispatchers.IO) {
        runCatching {
            val values = ContentValues().apply { put("SYNC_TIME", lastSync) }
            contentResolver?.update(
                ConversationsContract.CONTENT_URI,
                values,
                "CHATID = ?",
                arrayOf(chatId)
            )
        }.toApiResult().map { Unit }
    }

    /** Writes the value the visitor gave for the chat's current form field (name, email or phone) into its row. */
    fun updateVisitorFieldValue(contentResolver: ContentResolver, chatId: String?, value: String?) {
        // A null chat id writes nothing; a null value clears the column, and exceptions from the
        // update reach the caller.
        chatId ?: return
        val values = ContentValues().apply { put("VISITOR_FIELD_VALUE", value) }
        contentResolver.update(ConversationsContract.CONTENT_URI, values, "CHATID = ?", arrayOf(chatId))
    }
}
