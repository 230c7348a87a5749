/*
 * Stores, syncs and sends chat messages by joining a local message store, a remote messages API, a
 * conversation store and visitor details behind one repository that is reached through a
 * double-checked singleton. An outgoing message is first written locally with a status derived
 * from its attachment and size, then posted remotely, and its local status is moved to Sent or
 * Failure from the response; a retry rereads the stored message and resends it without saving it
 * again. A sync fetches a page remotely, saves it, records the time of the last fetched message as
 * the chat's sync time, and may clear the chat and fetch it again once. Upload progress lives in
 * an in-memory state flow keyed by chat id, which the send path writes and observeProgress reads
 * for one chat at a time. Domain messages and stored entities are converted in both directions
 * with the shared Gson serializer.
 */
package chat.messages.data

import android.app.Application
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toApiResult
import app.remote.CommonRemoteDataSource
import app.util.TimeUtils
import conversation.data.ConversationsLocalDataSource
import app.chat3.ChatPrefs
import app.chat3.ChatSession
import app.chat3.ChatUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import app.chat.ChatMessageItem
import messageentities.ContentType
import app.chat.Message
import app.chat.Message.Attachment
import app.chat.Message.Extras
import app.chat.Message.ScrollPosition
import app.chat.Message.Meta
import app.chat.Message.MessageStatus
import app.chat.Message.MessageType
import app.chat.Message.RespondedMessage
import messageentities.MessagesSyncResult
import app.mappers.toChatMessage
import app.mappers.toChatMessages
import app.mappers.toLocalMessages
import app.mappers.toMessage
import app.mappers.toMessages
import chat.message.MessageEntity
import messagesdomain.MessageRepository
import messageslocal.ChatRepository
import messagesremote.MessagesRemoteDataSource
import app.context.AppContextProvider
import app.result.ApiResult
import app.result.asApiResult
import scopes.AppScopeProvider
import utils.fromJsonSafely
import c9.isGreaterThan
import app.extensions.isNotNull
import utils.isNull
import c9.orDefault
import visitor.VisitorInfo
import java.io.File
import kotlin.coroutines.coroutineContext

/**
 * The constructor is private, so getInstance is the only way to get an instance, and the
 * Application given on the first call is kept for the repository's lifetime.
 */
class MessagesRepositoryImpl private constructor(private val application: Application) :
    MessageRepository {

    /** Lazily initializes and provides the local data source for stored messages. */
    private val localDataSource: ChatRepository by lazy { ChatRepository() }

    /** Lazily initializes and retrieves the remote data source for the messages API. */
    private val remoteDataSource: MessagesRemoteDataSource by lazy { MessagesRemoteDataSource() }

    /** Lazily initializes and retrieves an instance of ConversationsLocalDataSource, which holds conversation data. */
    private val conversationsDataSource: ConversationsLocalDataSource by lazy {
        ConversationsLocalDataSource.getInstance()
    }

    /** Lazily provided CommonRemoteDataSource instance for logging debug information. */
    private val debugLogger: CommonRemoteDataSource by lazy { CommonRemoteDataSource.getInstance() }

    /** Lazily provides an instance of VisitorInfo to retrieve visitor information within the application. */
    private val visitorInfo: VisitorInfo by lazy { VisitorInfo.getInstance(application) }

    /** Retrieves the shared Gson instance. */
    private val gson: Gson
        get() = AppContextProvider.serializer()

    /**
     * This is read again on every access, so each progress update is launched in whatever scope
     * the provider returns at that moment rather than in a scope owned by this repository.
     */
    private val scope: CoroutineScope
        get() = AppScopeProvider.getScope()

    /** Transfer progress of messages, keyed by chat id. */
    private val progressFlow: MutableStateFlow<HashMap<String, List<ChatMessageItem>>> by lazy {
        // Starts as an empty map. Updates publish a new map value instead of mutating the current
        // one, so every change reaches collectors as a fresh emission.
        MutableStateFlow(hashMapOf())
    }

    override suspend fun saveRespondedMessage(
        id: String,
        replyTo: String,
        respondedMessage: RespondedMessage
    ): ApiResult<Unit> {
        // The responded message is serialized to JSON here, so the local store only ever receives
        // it as a string.
        return localDataSource.saveRespondedMessage(id, replyTo, gson.toJson(respondedMessage))
    }

    override suspend fun updateMessageAttachment(
        id: String,
        chatId: String,
        extras: Extras?
    ): ApiResult<Unit> {
        // A null extras stays null instead of being serialized, so the store receives no JSON for
        // it.
        return localDataSource.updateMessageAttachment(id, chatId, extras?.let { gson.toJson(it) })
    }

    override fun observeProgress(chatId: String): ApiResult<Flow<List<ChatMessageItem>>> {
        // map is lazy, so runCatching only guards building the flow. Each emission yields the list
        // stored under chatId, or an empty list when that chat has no entry.
        return runCatching {
            progressFlow.map { progressMap -> progressMap[chatId].orEmpty() }
        }.asApiResult()
    }

    /**
     * Builds and stores the local row for an outgoing message before it is sent. The client
     * message id fills both the message id and the UID. When it parses as a number it also becomes
     * the client time, otherwise the current server time is used: "12345" gives 12345, "abc" gives
     * the server time. Text is wrapped as a JSON object with a single "text" property, and the
     * sender and display name come from the visitor info.
     */
    private suspend fun saveOutgoingMessage(
        key: String?,
        chatId: String,
        sourceId: String,
        clientMessageId: String,
        comment: String?,
        messageType: MessageType,
        messageStatus: MessageStatus,
        attachment: Attachment?,
        extras: Extras?,
        respondedMessage: RespondedMessage?
    ) {
        localDataSource.saveMessage(
            MessageEntity(
                key,
                sourceId,
                chatId,
                messageType = messageType.value,
                status = messageStatus.ordinal,
                messageId = clientMessageId,
                messageUID = clientMessageId,
                message = comment?.let { JsonObject().apply { addProperty("text", it) }.toString() },
                sender = visitorInfo.getUniqueId(),
                displayName = visitorInfo.getDisplayName(),
                attachment = attachment?.let { gson.toJson(it) },
                respondedMessage = respondedMessage?.let { gson.toJson(it) },
                extras = extras?.let { gson.toJson(extras) },
                time = MessageEntity.Time(clientTime = clientMessageId.toLongOrNull() ?: TimeUtils.getServerTime())
            ), isProactive = true
        )
    }

    /**
     * Posts the error to the debug logger only when both the screen name and the throwable's
     * message exist. It returns the same throwable in every case, so callers can wrap the call
     * directly inside a failure result.
     */
    private suspend fun logDebugApi(throwable: Throwable): Throwable {
        if (!(visitorInfo.getScreenName().isNotNull() && throwable.message.isNotNull())) {
            return throwable
        }
        debugLogger.logDebugInfo(
            visitorInfo.getScreenName()!!,
            Pair("type", "exception"),
            Pair("message", throwable.message!!)
        )
        return throwable
    }

    /** Joins the names of the variables whose values are null or empty. */
    private fun getMissingVariables(variables: List<Pair<Any?, String>>): String {
        // An entry counts as missing when its value is null or its toString is empty. For example,
        // [(null, "zldt"), ("abc", "screenName")] yields "zldt.", and a list with nothing missing
        // yields just ".".
        return StringBuilder().append(
            variables.filter { it.first.isNull() || it.first.toString().isEmpty() }
                .joinToString(", ") { it.second }
        ).append('.').toString()
    }

    private suspend fun updateSyncTime(chatId: String, time: Long?) {
        conversationsDataSource.updateSyncTime(chatId, time)
    }

    private fun updateVisitorDetails(chatId: String?) {
        // Runs only when the conversation field's meta names a field. The value for that field is
        // resolved from the visitor info and written through the content resolver, and that value
        // may be null.
        ChatPrefs.getConversationField()?.getMeta()?.getFieldName()?.let { key ->
            conversationsDataSource.updateVisitorFieldValue(application.contentResolver, chatId, getVisitorFieldValue(key))
        }
    }

    private fun getVisitorFieldValue(key: String): String? {
        // Keys are compared case-insensitively. A display name that ChatUtils reports as the
        // default visitor name becomes null. Any key other than the three handled here also yields
        // null.
        return if (key.equals("visitor_name", true)) {
            visitorInfo.getDisplayName().takeIf { !ChatUtils.isDefaultVisitorName(it) }
        } else if (key.equals("visitor_email", true)) {
            visitorInfo.getEmail()
        } else if (key.equals("visitor_phone", true)) {
            visitorInfo.getPhone()
        } else {
            null
        }
    }

    /**
     * The work is launched asynchronously, so callers return before the map changes. A non-null
     * progress replaces or adds this message's item; a null progress removes it; a chat whose list
     * ends up empty loses its key. For example, with chat "c" holding [a:10], (c, a, 40) gives
     * [a:40], (c, a, null) then removes "c", and (c, b, 5) on a missing chat gives [b:5].
     */
    private fun updateDataTransferProgress(chatId: String, messageId: String, progress: Int?) {
        scope.launch {
            // first() on a state flow returns its current value at once. toMutableMap copies that
            // value so the published map is never changed in place. The copy is a LinkedHashMap,
            // which is a HashMap subclass, so the cast when publishing succeeds.
            val progressMap = progressFlow.first().toMutableMap()
            // Replaces the progress entry of the message, or removes it when no progress is given
            var progressList: List<ChatMessageItem>? = progressMap[chatId]?.toMutableList()?.apply {
                val index = indexOfFirst { it.id == messageId }
                // A matching item is removed. When progress is non-null, a copy carrying the new
                // progress is re-added at the end of the list. When there is no match, a new item
                // is created only for a non-null progress.
                val item = progressMap.takeIf { index > -1 }?.let {
                    removeAt(index).takeIf { progress != null }?.copy(progress = progress!!)
                } ?: progress?.let { ChatMessageItem(messageId, it) }
                item?.let { add(it) }
            }
            // A chat with no list yet gets a one-item list only when progress is non-null;
            // otherwise the list stays null.
            progressList = progressList ?: progressMap.takeIf { progress.isNotNull() }?.let {
                mutableListOf(ChatMessageItem(messageId, progress!!))
            }

            // Removing the key, rather than storing an empty list, still makes observeProgress
            // emit an empty list for that chat.
            if (progressList.isNullOrEmpty()) {
                progressMap.remove(chatId)
            } else {
                progressMap[chatId] = progressList!!
            }
            progressFlow.value = progressMap as HashMap<String, List<ChatMessageItem>>
        }
    }

    override suspend fun getMessage(
        chatId: String,
        sourceId: String,
        type: ScrollPosition
    ): ApiResult<Message?> {
        // ScrollPosition.Top passes true to the edge lookup and every other position passes false.
        // A missing entity maps to a null message.
        return localDataSource.getEdgeMessage(chatId, sourceId, type == ScrollPosition.Top).map {
            it?.toMessage(application, gson)
        }
    }

    override suspend fun updateMessageId(
        chatId: String, msgId: String?,
        sourceId: String?
    ): ApiResult<Unit> {
        return localDataSource.updateMessageId(chatId, null, null, msgId, sourceId)
    }

    override suspend fun syncMessage(
        msg: Message,
        syncTime: Long?,
        isProactive: Boolean
    ): ApiResult<Unit> {
        // With a syncTime, the message is first saved with isTyping set to true. The call then
        // suspends for syncTime milliseconds, refreshes the visitor field, clears the read status
        // by passing null, and stores isTyping as null. Without a syncTime the message is saved
        // once and the call returns. The returned value is always the save result; the steps after
        // the delay do not change it.
        var message = msg
        syncTime?.let {
            message = message.copy(isTyping = true)
        }
        val result = localDataSource.saveMessage(message.toChatMessage(gson), isProactive)
        if (!result.isSuccess()) {
            return result
        }
        if (syncTime == null) {
            return result
        }
        message = message.copy(isTyping = null)
        // Waits for the sync time before updating the visitor details and the read status
        delay(syncTime)
        updateVisitorDetails(message.chatId)
        localDataSource.setMessageReadStatus(message.chatId, message.id, null)
        localDataSource.setTyping(message.chatId, message.id, message.isTyping)
        return result
    }

    override suspend fun clearMessagesOfType(chatId: String, type: MessageType): ApiResult<Unit> {
        return localDataSource.clearMessagesOfType(chatId, type)
    }

    override suspend fun clearAllMessages(): ApiResult<Unit> {
        return localDataSource.clearAllMessages()
    }

    override suspend fun isMessageExists(key: String, messageType: MessageType): ApiResult<Boolean> {
        // The stored count is turned into a Boolean: true for a count above 0, false for 0.
        return localDataSource.isMessageExists(key, messageType).map { it.isGreaterThan(0) }
    }

    override suspend fun observeLastMessages(): ApiResult<Flow<List<Message>>> {
        return localDataSource.observeLastMessages().map { messagesFlow ->
            messagesFlow.map { it.toMessages(application, gson) }
        }
    }

    override suspend fun deleteMessages(chatId: String, sourceId: String?): ApiResult<Unit> {
        // Before deleting rows, tries to delete the local files of video, audio, file and image
        // messages that record a local file size above 0. The ids of messages whose File.delete
        // returned false, which includes files already gone, are passed with the chat id to the
        // local delete.
        val notDeleteIds = mutableListOf<String>()
        localDataSource.getMessagesByTypes(
            chatId, sourceId, listOf(MessageType.Video, MessageType.Audio, MessageType.File, MessageType.Image)
        ).toMessages(application, gson).filter {
            (it.extras?.localFileSize ?: 0L) > 0L
        }.forEach { message ->
            message.extras?.localFilePath?.let { path ->
                // Collects the ids of messages whose local files could not be deleted
                if (!File(path).delete()) {
                    notDeleteIds.add(message.id)
                }
            }
        }
        return localDataSource.deleteMessages(chatId, notDeleteIds)
    }

    override fun updateTransferProgress(
        chatId: String,
        messageId: String,
        progressPercent: Int?
    ): ApiResult<Unit> {
        // runCatching only covers launching the update. The map change happens later in the shared
        // scope, so its failures never reach this result.
        return runCatching {
            updateDataTransferProgress(chatId, messageId, progressPercent)
        }.asApiResult()
    }

    override suspend fun getLastMessage(acknowledgementKey: String?, chatId: String?, isProactive: Boolean?): ApiResult<Message?> {
        // A non-null acknowledgement key takes precedence over the chat id, and with neither the
        // call fails after logging. isProactive equal to true picks the proactive lookup; false or
        // null picks the regular one.
        val result = if (acknowledgementKey == null) {
            if (chatId == null) {
                return ApiResult.failure(logDebugApi(Throwable("Both acknowledgement key and chat Id cannot be null for getLastMessage()")))
            }
            if (isProactive == true) {
                localDataSource.getLastProactiveMessage(chatId)
            } else {
                localDataSource.getLastMessage(chatId)
            }
        } else {
            if (isProactive == true) {
                localDataSource.getLastProactiveMessageByAcknowledgementKey(acknowledgementKey)
            } else {
                localDataSource.getLastMessageByAcknowledgementKey(acknowledgementKey)
            }
        }
        return result.map { it?.toMessage(application, gson) }
    }

    override suspend fun deleteMessage(chatId: String, messageId: String): ApiResult<Unit> {
        // If the stored message has a local file path, that file is deleted before the row. The
        // result of File.delete is ignored, so the row is deleted even when the file remains.
        localDataSource.getMessage(null, chatId, null, messageId = messageId).data?.let {
            it.toMessage(application, gson)?.extras?.localFilePath?.let { path ->
                File(path).delete()
            }
        }
        return localDataSource.deleteMessage(chatId, messageId)
    }

    override suspend fun clearChatHistory(key: String): ApiResult<Unit> {
        return localDataSource.clearChatHistory(key)
    }

    override suspend fun getTempChatIdOrNull(key: String): ApiResult<String?> {
        return runCatching {
            // Returns the chat id of the first message, among all messages of the key, whose chat
            // id is one of the three fixed placeholder ids, or null when none matches.
            localDataSource.getAllMessages(key).firstOrNull { message ->
                message.chatId == "temp_chid"
                        || message.chatId == "trigger_temp_chid"
                        || message.chatId == "proactive_chid"
            }?.chatId
        }.asApiResult()
    }

    override fun observeMessages(
        key: String?,
        chatId: String
    ): ApiResult<Flow<List<Message>>> {
        return localDataSource.observeMessages(key, chatId).map { messagesFlow ->
            messagesFlow.map { it.toMessages(application, gson) }
        }
    }

    override suspend fun setMessageReadStatus(
        key: String,
        sourceId: String,
        shouldRead: Boolean?
    ): ApiResult<Unit> {
        return localDataSource.setMessageReadStatus(key, sourceId, shouldRead)
    }

    override suspend fun getLastMessagesList(): ApiResult<List<Message>> {
        return localDataSource.getLastMessages().map {
            it.toMessages(application, gson)
        }
    }

    override suspend fun getMessagesList(sourceId: String, chatId: String): ApiResult<List<Message>> {
        return localDataSource.getMessages(sourceId, chatId).map {
            it.toMessages(application, gson)
        }
    }

    override suspend fun retrySendingMessage(
        chatId: String,
        messageId: String
    ): ApiResult<Boolean> {
        // Marks the stored message as Uploading when it has an attachment id and as Sending
        // otherwise, then resends it only when it has a stored attachment. That resend passes
        // isRetry true, so sendMessage does not save the row again. The returned Boolean is true
        // only when the local file size is at least 50000000 bytes. Any exception thrown,
        // including a null conversation id hitting !!, comes back as a failure through
        // runCatching.
        return runCatching {
            var isLargeFile = false
            val result = localDataSource.getMessage(null, chatId, null, messageId = messageId)
            if (result.isSuccess()) {
                val chatMessage = result.data
                val isUploading = chatMessage?.attachmentId.isNotNull()
                updateMessageStatus(
                    chatId,
                    messageId,
                    if (isUploading) MessageStatus.Uploading else MessageStatus.Sending
                )

                if (isUploading) {
                    // Registers the current job for the upload
                    ChatPrefs.uploadJobs["${chatId}_$messageId"] = coroutineContext.job
                }
                if (chatMessage.isNotNull() && chatMessage?.attachment.isNotNull()) {
                    val message = chatMessage!!.toMessage(application, gson)
                    // This only sets the returned flag. The send below still happens, and with
                    // isRetry true sendMessage does not recheck the size to choose a status.
                    if ((message.extras?.localFileSize).orDefault(0L) >= 50000000L) {
                        isLargeFile = true
                    }
                    sendMessage(
                        message.acknowledgementKey,
                        chatId,
                        message.conversationId!!,
                        messageId,
                        message.comment,
                        message.messageType,
                        message.attachment,
                        message.extras,
                        message.respondedMessage,
                        null,
                        true
                    )
                }
            }
            isLargeFile
        }.asApiResult()
    }

    override suspend fun updateMessageTypeAndState(
        chatId: String,
        messageType: MessageType,
        messageStatus: MessageStatus
    ): ApiResult<Unit> {
        return localDataSource.updateMessageTypeAndState(chatId, messageType, messageStatus)
    }

    override suspend fun syncMessages(
        key: String?,
        conversationId: String?,
        chatId: String,
        sourceId: String?,
        fromTime: Long?,
        toTime: Long?,
        useZldt: Boolean,
        syncFromBottom: Boolean,
        isResync: Boolean
    ): ApiResult<MessagesSyncResult> {
        // Chooses one of three requests. Without a screen name, it fails and names screenName,
        // plus zldt when useZldt is set and no zldt exists. Without useZldt, it fetches by
        // conversation id with a limit of 99. With useZldt, it fetches by zldt alone.
        val screenName = visitorInfo.getScreenName()
        var lastSyncTime: Long? = null
        val limit = 99
        // The stored sync time is read only for bottom syncs that do not use zldt. When present,
        // it replaces fromTime as the start of the request.
        if (syncFromBottom && !useZldt) {
            lastSyncTime = conversationsDataSource.getSyncTime(chatId).data
        }
        val salesIQResponse = if (screenName.isNullOrEmpty()) {
            // For example, with useZldt set, no zldt and no screen name, the message ends with
            // "zldt, screenName.".
            val missingVariables = mutableListOf<Pair<Any?, String>>().apply {
                if (useZldt && visitorInfo.getZldt().isNull()) {
                    add(Pair(null, "zldt"))
                }
                add(Pair(screenName, "screenName"))
            }
            SalesIQResponse.failure(
                logDebugApi(Throwable("The following variable(s) must not be null for /messages (GET): ${getMissingVariables(missingVariables)}"))
            )
        } else if (!useZldt) {
            conversationId?.let {
                remoteDataSource.getMessages(
                    screenName,
                    it,
                    limit,
                    lastSyncTime ?: fromTime,
                    toTime,
                    if (syncFromBottom) "bottom" else null
                )
            } ?: SalesIQResponse.failure(
                logDebugApi(
                    Throwable(
                        "The following variable(s) must not be null for /messages (GET): " +
                                getMissingVariables(mutableListOf<Pair<Any?, String>>().apply { add(Pair(null, "conversationId")) })
                    )
                )
            )
        } else {
            visitorInfo.getZldt()?.let { zldt ->
                remoteDataSource.getMessagesByZldt(screenName, zldt)
            } ?: SalesIQResponse.failure(
                logDebugApi(
                    Throwable(
                        "The following variable(s) must not be null for /messages (GET): " +
                                getMissingVariables(mutableListOf<Pair<Any?, String>>().apply { add(Pair(null, "zldt")) })
                    )
                )
            )
        }

        // On success, the fetched messages are mapped to local rows tagged with the visitor's
        // unique id and saved. The sync time is updated only for requests that do not use zldt and
        // have no toTime. It is set to the time of the last fetched message, or null when the page
        // is empty.
        if (salesIQResponse.isSuccess) {
            salesIQResponse.data?.toLocalMessages(
                application, key, conversationId, chatId, sourceId, visitorInfo.getUniqueId(), gson
            )?.let { messages ->
                localDataSource.saveMessages(messages)
                if (!useZldt && toTime == null) {
                    updateSyncTime(chatId, salesIQResponse.data.lastOrNull()?.time)
                    // Applies only on a first pass (isResync false) of a bottom sync where the
                    // server reports more data. If a stored sync time was used, the sync time and
                    // the chat's messages are cleared and the call repeats once with isResync true
                    // and no time bounds. That repeat cannot recurse again, and its result is
                    // discarded. Otherwise stored messages are trimmed using the time of the first
                    // fetched message.
                    if (!isResync && syncFromBottom && salesIQResponse.hasMore) {
                        if (!lastSyncTime.isNull()) {
                            // Clears the stored sync time and messages, then syncs again
                            conversationsDataSource.updateSyncTime(chatId, null)
                            localDataSource.clearMessages(chatId)
                            syncMessages(key, conversationId, chatId, sourceId, null, null, useZldt, true, true)
                        } else {
                            salesIQResponse.data.firstOrNull()?.let { firstMessage ->
                                localDataSource.trimMessages(chatId, firstMessage.time)
                            }
                        }
                    }
                }
            }
        }

        // The result keeps the server's hasMore flag. It adds a second flag that is true only for
        // a bottom sync with no fromTime, no toTime and no stored sync time, where the server
        // returned data, reports nothing more and sent at most 99 messages. For example, 40
        // messages with hasMore false and no bounds give true; any fromTime gives false.
        return salesIQResponse.copy(
            MessagesSyncResult(
                salesIQResponse.hasMore,
                syncFromBottom && fromTime.isNull() && toTime.isNull() && lastSyncTime == null &&
                        !salesIQResponse.hasMore && salesIQResponse.data != null &&
                        salesIQResponse.data.size <= limit
            )
        ).toApiResult()
    }

    override suspend fun updateMessageStatus(
        chatId: String,
        messageId: String,
        status: MessageStatus
    ): ApiResult<Unit> {
        return localDataSource.updateMessageStatus(chatId, messageId, status)
    }

    override suspend fun observeMessagesByType(
        chatId: String?,
        screenName: String?,
        messageType: MessageType
    ): ApiResult<Flow<List<Message>>> {
        return localDataSource.observeMessagesByType(chatId, screenName, messageType).map { messagesFlow ->
            messagesFlow.map { it.toMessages(application, gson) }
        }
    }

    override suspend fun addMessages(
        list: List<Message>,
        isRead: Boolean?
    ): ApiResult<Unit> {

        // Each new message takes the server time of the chat's stored last message, unless that
        // time is -1. A non-null isRead sets the read status.
        for (entity in list.toChatMessages(gson)) {
            var chatMessage = entity
            // Keeps the server time of the stored last message of the chat
            localDataSource.getLastMessage(chatMessage.chatId).data?.let { lastMessage ->
                lastMessage.time?.serverTime?.takeIf { lastMessage.time.serverTime != -1L }?.let {
                    chatMessage = chatMessage.copy(
                        time = chatMessage.time.copy(serverTime = lastMessage.time.serverTime)
                    )
                }
            }
            isRead?.let {
                chatMessage = chatMessage.copy(readStatus = it)
            }
            localDataSource.addMessage(chatMessage, true)
        }

        // The per-message results of addMessage are not checked, so this always reports success
        // once the loop finishes.
        return ApiResult.success(Unit)
    }

    override suspend fun readMessage(chatId: String, messageId: String): ApiResult<Unit> {
        val screenName = visitorInfo.getScreenName()
        val isReadReceiptsEnabled = ChatSession.isReadReceiptEnabled()
        // takeIf on the repository continues only when a screen name exists and read receipts are
        // enabled. The local read status is set to true after the remote call whatever that call
        // returns, and the returned result reflects the remote response. When the call cannot
        // continue, a missing screen name is reported before disabled receipts.
        return takeIf { screenName != null && isReadReceiptsEnabled }?.let {
            val response = remoteDataSource.readMessage(screenName!!, chatId, messageId)
            localDataSource.updateMessageReadStatus(null, chatId, messageId, true)
            response.toApiResult()
        } ?: ApiResult.failure(
            if (screenName == null) {
                logDebugApi(Throwable("Screen Name must not be Null for readMessage()"))
            } else {
                logDebugApi(Throwable("Message (ID - $messageId) cannot be read as the Read receipts feature was disabled"))
            }
        )
    }

    override suspend fun sendMessage(
        key: String?,
        chatId: String,
        sourceId: String,
        clientMessageId: String,
        comment: String?,
        messageType: MessageType,
        attachment: Attachment?,
        extras: Extras?,
        respondedMessage: RespondedMessage?,
        files: List<File>?,
        isRetry: Boolean
    ): ApiResult<Unit> {
        // Without a screen name, the call fails before anything is saved or sent.
        val screenName = visitorInfo.getScreenName()
        // Passed to the remote call so its per-message progress callbacks update this chat's entry
        // in the progress map.
        val onProgress = { messageId: String, progress: Int? ->
            updateDataTransferProgress(chatId, messageId, progress)
        }
        val salesIQResponse = if (screenName != null) {
            // A first-time send stores the row before posting. An attachment or non-empty file
            // list gives Uploading, or Failure when the local file size is at least 50000000
            // bytes; otherwise the status is Sending. A message saved as Failure is still posted
            // below.
            if (!isRetry) {
                val hasFile = attachment.isNotNull() || !files.isNullOrEmpty()
                val messageStatus = if (hasFile) {
                    // Files of 50000000 bytes or more are marked as failed
                    if ((extras?.localFileSize).orDefault(0L) >= 50000000L) {
                        MessageStatus.Failure
                    } else {
                        MessageStatus.Uploading
                    }
                } else {
                    MessageStatus.Sending
                }
                saveOutgoingMessage(
                    key, chatId, sourceId, clientMessageId, comment, messageType,
                    messageStatus, attachment, extras, respondedMessage
                )
            }
            // The files sent are the explicit list, or else a single file built from the extras'
            // local path, or else null. The content type falls back to Text when extras give none.
            val response = remoteDataSource.sendMessage(
                screenName,
                sourceId,
                clientMessageId,
                visitorInfo.getVisitorId(),
                visitorInfo.getAccessToken(),
                comment,
                respondedMessage?.let { gson.toJson(it) },
                files ?: extras?.localFilePath?.let { listOf(File(it)) },
                attachment?.fileName,
                extras?.contentType ?: ContentType.Text,
                attachment?.url,
                onProgress
            )
            if (response.isSuccess) {
                // On success, progress is cleared when an attachment, a file list or a local path
                // was involved, so the upload's entry leaves the map, and then the message is
                // marked Sent. On failure it is marked Failure.
                if ((attachment ?: files ?: extras?.localFilePath) != null) {
                    updateDataTransferProgress(chatId, clientMessageId, null)
                }
                localDataSource.updateMessageStatus(chatId, clientMessageId, MessageStatus.Sent)
            }
            if (!response.isSuccess) {
                response.error ?: SalesIQResponse.Error(
                    errorResponse = SalesIQResponse.Error.ErrorResponse(
                        SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")
                    )
                )
                localDataSource.updateMessageStatus(chatId, clientMessageId, MessageStatus.Failure)
            }
            response
        } else {
            SalesIQResponse.failure(logDebugApi(Throwable("screenName must not be null for sendMessage()")))
        }
        return salesIQResponse.toApiResult()
    }

    override suspend fun removeInlineFormButton(chatId: String): ApiResult<Unit> {
        var message: Message? = null
        // Uses only the first list emitted for inline form messages, and within it only the first
        // message. If that list is empty or the lookup fails, no message is updated.
        val result = localDataSource.observeMessagesByType(null, chatId, MessageType.InlineForm)
        if (result.isSuccess()) {
            val meta = result.data.firstOrNull()?.let { chatMessages ->
                if (chatMessages.isNotEmpty()) {
                    val chatMessage = chatMessages.firstOrNull()
                    // also stores the mapped message in message as a side effect. Its meta is
                    // copied by serializing it to JSON and reading it back as a Meta, and the copy
                    // then gets showFormButton set to false.
                    gson.fromJsonSafely(
                        gson.toJson(chatMessage?.toMessage(application, gson).also { message = it }?.meta),
                        Meta::class.java
                    )
                } else {
                    null
                }
            }?.copy(showFormButton = false)
            if (message != null) {
                // The message is rewritten as a Text message carrying the copied meta, which has
                // showFormButton set to false.
                localDataSource.updateMessage(
                    message!!.copy(messageType = MessageType.Text, meta = meta).toChatMessage(gson)
                )
            }
        }
        // The lookup's success or failure is what gets returned, mapped to Unit; the update above
        // does not affect it.
        return result.map { Unit }
    }

    companion object {
        @Volatile
        private var instance: MessagesRepositoryImpl? = null
        private var lock = Any()

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check under the lock makes concurrent first calls create a single instance.
         * The Application passed to any later call is ignored.
         */
        fun getInstance(application: Application): MessagesRepositoryImpl {
            return instance ?: synchronized(lock) {
                instance ?: MessagesRepositoryImpl(application).also { instance = it }
            }
        }
    }
}
