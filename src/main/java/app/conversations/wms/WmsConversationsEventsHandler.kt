/*
 * Turns real-time chat events into updates of the stored conversations and messages,
 * notifications, and local broadcasts that refresh the chat screen. Each public entry point
 * launches on the main-thread scope. New-chat and message events are then applied one at a time
 * under the conversations mutex, and each text message runs under the messages mutex in
 * onTextMessage. processMessages feeds message tables through onTextMessage in one coroutine, kept
 * as refreshJob so that a newer batch cancels an older one; every batch still ends with a
 * "refreshchat" broadcast. Chat actions are matched by their "action" to ChatEventType, update the
 * conversation through chatRepository, and are then stored as messages.
 */
package app.conversations.wms

import android.app.Application
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat3.ChatPrefs
import app.chat3.ChatQueueHelper
import app.chat3.ChatSession
import app.chat3.Settings
import app.extensions.isNotNull
import app.extensions.toIntOrZero
import app.extensions.toLongOrDefault
import conversation.data.ConversationsLocalDataSource
import app.livechat.NotificationHelper
import app.livechat.SalesIQ
import app.mappers.toChatMessage
import app.mappers.toMessage
import app.messages.MessagesRepository
import app.chat.Message
import chat.messages.data.MessagesRepositoryImpl
import app.prefs.AppPreferences
import com.google.gson.Gson
import app.repository.ChatRepository
import app.coroutines.MainThreadScope
import app.state.Chat
import app.store.MessageStore
import app.sync.SyncLocks
import app.utils.CloneUtils
import app.util.StreamUtils
import app.util.TimeUtils
import app.utils.VibrationUtils
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.Contracts as ChatContract
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.util.ArrayList
import java.util.Hashtable

/**
 * Has a private constructor, so the companion's getInstance is the only way to get a handler, and
 * every caller shares activeChat and refreshJob.
 */
class WmsConversationsEventsHandler private constructor() {

    /**
     * When null, onTextMessage passes each message to handleBotMessage. When set, it passes the
     * message to processBot with this chat, and a successful result clears it.
     */
    private var activeChat: ChatMessage? = null
    /**
     * The coroutine of the latest processMessages batch started without resetTimer. The next
     * processMessages call cancels it before starting its own.
     */
    private var refreshJob: Job? = null
    private var pendingJob: Job? = null

    /**
     * A getter, so every launch uses whatever MainThreadScope.scope() returns at that moment.
     */
    private val scope: CoroutineScope
        get() = MainThreadScope.scope()

    /**
     * Read on each access. When it is null, broadcasts, notifications and content-resolver updates
     * are skipped rather than queued.
     */
    private val application: Application?
        get() = MobilistenInitProvider.application()

    private val contentResolver: ContentResolver?
        get() = application?.contentResolver

    private val chatRepository: ChatRepository by lazy { ChatRepository.getInstance() }

    /**
     * Built on first use, which is the unread-count check in onTextMessage, so application must be
     * available by then.
     */
    private val messageStore: MessageStore by lazy {
        MessageStore.getInstance(application!!)
    }

    private val messagesRepository: MessagesRepository by lazy { MessagesRepository() }

    private val gson: Gson by lazy { Gson() }

    private val conversationsDataSource: ConversationsLocalDataSource by lazy {
        ConversationsLocalDataSource.getInstance()
    }

    /**
     * A new-chat or queue event takes one of two paths. If a session exists for ack_key and the
     * event carries a chid, the existing conversation row with CONVID equal to ack_key is updated.
     * Otherwise a new Chat is built and saved. Null data does nothing, and a thrown error is
     * logged by handleEvent, which then returns null.
     */
    suspend fun onNewChat(data: Hashtable<String, Any?>?) = handleEvent<Unit> {
        // Conversation updates are applied one event at a time
        SyncLocks.Conversations.mutex.withLock {
            data?.let { data ->
                val chatId = data["chid"]?.toString()
                // A missing "intime" gives 0 as the last-modified time.
                val lastModifiedAt = data["intime"].toLongOrDefault(0L)
                val lastUserQuestion = data["question"]?.toString()
                val chatStatusObj = data["chat_status"] as? Hashtable<*, *>
                // The state is read from the nested "chat_status" table; if that table or its
                // "state" is missing, the status is 0.
                val status = chatStatusObj?.get("state").toIntOrZero()
                val departmentId = data["department_id"]?.toString()
                val visitId = data["visit_id"]?.toString()
                val realConversationId = data["wms_chat_id"]?.toString()
                val serverConversationId = data["conversation_id"]?.toString()
                val acknowledgementKey = data["ack_key"]?.toString()

                val contentValues = ContentValues()
                val session = ChatSession.getChat(acknowledgementKey)

                if (session != null && chatId.isNotNull()) {
                    contentValues.put("DEPTID", departmentId)
                    contentValues.put("VISITID", visitId)
                    // When the session's status is 2, only department and visit are written and
                    // the row keeps its ids and status. Any other status also takes the chat ids
                    // and status from the event.
                    if (session.getStatus() != 2) {
                        contentValues.put("CHATID", chatId)
                        contentValues.put("RCHATID", realConversationId)
                        contentValues.put("VISITORID", serverConversationId)
                        contentValues.put("STATUS", status)
                    }

                    // Matched case-insensitively on module "chat_queue" or on queue_type "chat". A
                    // missing module becomes the text "null" and so never matches.
                    if (data["module"].toString().equals("chat_queue", true) || (data.containsKey(
                            "queue_type"
                        ) && with(data["queue_type"].toString()) { equals("chat", true) })
                    ) {
                        ChatQueueHelper.handleQueue(chatId, data)
                    } else if (data["module"].toString().equals("addvisitor", true) && ChatSession.getWaitingTime() > 0) {
                        contentValues.put(
                            "WAITING_TIMER_START_TIME",
                            TimeUtils.getServerTime()
                        )
                    }

                    // Only the row whose CONVID equals the acknowledgement key is changed, so rows
                    // of other chats keep their values.
                    application?.contentResolver?.update(
                        ChatContract.ConversationsContract.CONTENT_URI,
                        contentValues,
                        "CONVID=?",
                        arrayOf<String?>(acknowledgementKey))
                    // Uses the same status-2 guard as the row update, and runs only when the event
                    // carries a real conversation id to store under "temp_chid".
                    if (session.getStatus() != 2 && realConversationId != null) {
                        ChatPrefs.replaceValue("temp_chid", chatId, realConversationId)
                    }

                    if (ChatSession.isConversationsRefreshEnabled() && ChatSession.hasConversationsListener()) {
                        ChatSession.refreshConversations()
                    }
                    // Syncs the chat's messages and passes the real conversation id on as the
                    // refresh's "rchid".
                    queueMessages(chatId, realConversationId = realConversationId)
                } else {
                    // The constructor that takes the acknowledgement key is used only when the key
                    // is non-empty.
                    val chat = if (!acknowledgementKey.isNullOrEmpty()) Chat(
                        acknowledgementKey,
                        chatId,
                        serverConversationId,
                        lastModifiedAt,
                        status
                    ) else Chat(chatId, serverConversationId, lastModifiedAt, status)
                    chat.setRealChatId(realConversationId)
                    chat.setVisitId(visitId)
                    chat.setDepartmentId(departmentId)
                    chat.setQuestion(lastUserQuestion)
                    chat.setStartTime(TimeUtils.getServerTime().toLong())
                    if (data["module"].toString().equals("chat_queue", true) || (data.containsKey(
                            "queue_type"
                        ) && with(data["queue_type"].toString()) { equals("chat", true) })
                    ) {
                        if (data["current_position"].toIntOrZero() > 0) {
                            chat.setQueueDetails(data)
                            ChatProvider.saveChat(chat)
                        }
                    } else if (data["module"].toString().equals("addvisitor", true) && ChatSession.getWaitingTime() > 0) {
                        chat.setWaitingTimerStartTime(TimeUtils.getServerTime().toLong())
                    }
                    ChatProvider.saveChat(chat)
                    if (ChatSession.isConversationsRefreshEnabled() && ChatSession.hasConversationsListener()) {
                        ChatSession.refreshConversations()
                    }
                    // The server copy of the messages is fetched only when the new chat is not yet
                    // synced.
                    queueMessages(chatId, shouldSync = !chat.isSynced())
                    // Runs after the chat is saved and the refresh is queued.
                    ChatSession.onChatAdded()
                }
            }
        }
    }

    /**
     * Three cases, decided by the sender. Messages not from the visitor end the typing indicator
     * and go through onBotMessage. The visitor's own single message goes through
     * handleVisitorMessage. A visitor event carrying a "msglist" is split into one table per item.
     */
    suspend fun onWmsTextMessage(data: Hashtable<String, Any>) = handleEvent<Unit> {
        // Conversation updates are applied one event at a time
        SyncLocks.Conversations.mutex.withLock {
            val sender = data["sender"]?.toString()
            val conversationId = data["chid"]?.toString()
            if (!ChatSession.isVisitor(sender)) {
                // A message from the other side ends its typing indicator
                val intent = Intent("receivelivechat")
                intent.putExtra("message", "ontyping")
                intent.putExtra("typing", false)
                application?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
                onBotMessage(data)
            } else if (!data.containsKey("msglist")) {
                if (conversationId != null) {
                    handleVisitorMessage(data, conversationId)
                }
            } else {
                val messageId = data["msgid"]?.toString()
                // Without a stored copy of the message, the whole list is saved instead of handled one by one
                val isMessageMissing = if (!messageId.isNullOrEmpty() && conversationId.isNotNull()) {
                    // The message counts as missing when the repository returns no data for this
                    // chat id and msgid.
                    chatRepository.getMessage(null, null, conversationId, messageId).data == null
                } else {
                    true
                }
                val messageList = data["msglist"] as? ArrayList<*>
                val messages = ArrayList<Hashtable<String, Any?>>()
                if (messageList.isNotNull()) {
                    for (index in 0 until messageList.size) {
                        val item = messageList[index] as Hashtable<String, Any>
                        // Each item starts as a copy of the whole event, so it keeps chid, sender
                        // and the other shared fields; only the six per-item fields are replaced.
                        val message = CloneUtils.clone(data) as Hashtable<String, Any?>
                        message["meta"] = item["meta"]
                        message["msg"] = item["msg"]
                        message["mtype"] = item["mtype"]
                        message["time"] = item["time"]
                        message["msgid"] = item["msgid"]
                        message["msguid"] = item["msguid"]
                        // Missing messages are collected and saved as one batch. Otherwise only
                        // type 12 (sent to onBotMessage) and type 20 (sent to handleEventMessage)
                        // are acted on, and items of any other type are dropped.
                        if (isMessageMissing) {
                            if (conversationId != null) {
                                messages.add(message)
                            }
                        } else {
                            val messageType = item["mtype"].toIntOrZero()
                            if (messageType == 12) {
                                onBotMessage(message as Hashtable<String, Any>)
                            } else if (messageType == 20) {
                                handleEventMessage(message)
                            }
                        }
                    }
                    // Runs once after the loop, even when the list is empty, so a single
                    // processMessages call covers the whole list.
                    saveMessages(messages, conversationId)
                }
            }
        }
    }

    /**
     * Does nothing unless the application and the content resolver exist and a user is logged in.
     * It first stores the notification row, then posts a notification that carries the current
     * unread count as text. onTextMessage passes the message's formatted text as sessionId.
     */
    private fun saveNotification(chat: ChatMessage, sessionId: String) {
        val app = application
        if (StreamUtils.isNotNull(app) && Settings.isLoggedIn() && StreamUtils.isNotNull(contentResolver)) {
            val resolver = contentResolver!!
            val chid  = chat.chid
            val uniqueId = chat.chatId
            val sender = chat.sender
            ChatProvider.saveNotification(
                resolver, chid, uniqueId, sender,
                sessionId, chat.message.sequenceId
            )
            NotificationHelper.sendNotification(
                app, chid, chat.title,
                StreamUtils.orEmpty(sender), sessionId,
                SalesIQ.PushSettings.getUnreadCount().toString()
            )
        }
    }

    private fun launchUpdate(messageTable: Hashtable<String, Any>, sessionId: String) {
        scope.launch {
            processMessages(listOf(messageTable), sessionId)
        }
    }

    /**
     * Used for events whose action matches no ChatEventType; it only moves the conversation's
     * time.
     */
    private suspend fun onChatCreated(chatId: String?, message: Message) {
        chatId?.let {
            chatRepository.updateConversation(it, message.clientTime)
        }
    }

    private suspend fun onChatParticipantUpdate(chatId: String?, message: Message, chat: Chat?) {
        if (chatId == null) return

        // A chat-monitor join keeps the current operator and only moves the position forward.
        // Every other participant update stores the operator who joined: the event's display name.
        takeIf {
            message.infoMessage?.mode == Message.InfoMessage.InfoMessageAction.ChatMonitorJoin.value
        }?.let {
            it.chatRepository.updateConversation(
                chatId, message.clientTime,
                unreadCount = chat?.position?.plus(1)
            )
        } ?: run {
            chatRepository.updateConversation(
                chatId, message.clientTime,
                operatorId = null, operatorName = message.displayName, operatorImage = null
            )
        }
    }

    private suspend fun onAttenderChanged(chat: Chat?, message: Message, attender: String?) {
        // With no stored chat, not even the attender preference is written.
        if (chat == null) return

        AppPreferences.getPreferences()?.edit()?.let {
            it.putString("attenderemail", attender)
            it.apply()
        }

        // Resetting both queue times to 0 and setting isBotAttender to false marks the chat as no longer
        // waiting in the queue.
        chatRepository.updateConversation(
            message.chatId, message.clientTime,
            isBotAttender = false, unreadCount = chat.position + 1,
            operatorId = null,
            attenderEmail = attender,
            operatorName = null, operatorImage = null,
            lastMessage = message,
            queueStartTime = 0L, queueEndTime = 0L
        )
    }

    private suspend fun onForwardSupport(chatId: String?, table: Hashtable<String, Any>, message: Message) {
        if (chatId == null) return

        // Falls back to -1 through StreamUtils.toLong when the event lacks current_position or
        // average_response_time; the conversation's time is then moved.
        chatRepository.updatePosition(
            chatId, StreamUtils.toLong(table["current_position"], -1L),
            StreamUtils.toLong(table["average_response_time"], -1L)
        )
        chatRepository.updateConversation(chatId, message.clientTime)
    }

    /**
     * An accepted forward clears the operator fields and the bot flag and sets the unread count to
     * the position plus one.
     */
    private suspend fun onChatStatus(chatId: String?, chat: Chat?, message: Message) {
        if (chatId == null) return
        chatRepository.updateConversation(
            chatId, message.clientTime,
            isBotAttender = false, unreadCount = chat?.position?.plus(1),
            operatorId = null, operatorName = null, operatorImage = null
        )
    }

    /**
     * A reopened chat keeps its operator; only the time and the unread count change.
     */
    private suspend fun onChatResumed(chatId: String?, chat: Chat?, message: Message) {
        if (chatId == null) return
        chatRepository.updateConversation(
            chatId, message.clientTime,
            unreadCount = chat?.position?.plus(1)
        )
    }

    /**
     * Used for both the chat-end event and the "missed" action, with the same field changes as an
     * accepted forward.
     */
    private suspend fun onChatEnded(chatId: String?, chat: Chat?, message: Message) {
        if (chatId == null) return

        chatRepository.updateConversation(
            chatId, message.clientTime, isBotAttender = false,
            unreadCount = chat?.position?.plus(1),
            operatorId = null, operatorName = null, operatorImage = null
        )
    }

    /**
     * Sends one "refreshchat" broadcast on "receivelivechat" that carries only the extras whose
     * values are present. With startTimer, it sends a second "endchattimer" broadcast after the
     * refresh.
     */
    private fun broadcastRefresh(chatId: String?, chat: ChatMessage? = null,
                                 startTimer: Boolean = false, showBanner: Boolean = false,
                                 rChatId: String? = null, updateUnread: Boolean = false) {
        val app = application ?: return
        val broadcaster = LocalBroadcastManager.getInstance(app)

        val refreshIntent = Intent("receivelivechat")
        refreshIntent.putExtra("message", "refreshchat")
        if (rChatId != null) {
            refreshIntent.putExtra("rchid", rChatId)
        }

        // An explicit chatId wins over the chat message's chid.
        val chid = chatId ?: chat?.chid
        if (chid != null) {
            refreshIntent.putExtra("chid", chid)
        }

        // updateUnread is sent as the "StartWaitingTimer" extra.
        if (updateUnread) {
            refreshIntent.putExtra("StartWaitingTimer", true)
        }

        // The banner and the vibration need both showBanner and a non-null sender, whose name goes
        // along as "attender_name".
        if (showBanner && StreamUtils.isNotNull(chat?.sender)) {
            VibrationUtils.vibrate(app, longArrayOf(0L, 120L, 1000L, 0L))
            refreshIntent.putExtra("show_connected_to_banner", true)
            refreshIntent.putExtra("attender_name", chat?.sender)
        }
        broadcaster.sendBroadcast(refreshIntent)

        if (startTimer) {
            val timerIntent = Intent("receivelivechat")
            timerIntent.putExtra("message", "endchattimer")
            LocalBroadcastManager.getInstance(app).sendBroadcast(timerIntent)
        }
    }

    private suspend fun updateAsLastMessage(chat: ChatMessage) {
        val lastSeen = chat.message.sequenceId
        val app = application
        val lastMessage = if (app != null) {
            chat.toMessage(app, gson)
        } else null

        chatRepository.updateConversation(
            chat.chid, lastSeen,
            isBotAttender = chat.isOwnerMessage,
            lastMessage = lastMessage
        )

        broadcastRefresh(chat.chid, null, true)
    }

    /**
     * The checks run in order, and the first one that fails returns false. Those checks are: a
     * null chat id or one starting with "$", an attender id equal to the current user's id, and
     * the app being active on that chat at this message's sequence id. The repository lookup runs
     * last, so it is skipped whenever an earlier check already fails.
     */
    private suspend fun canShowInAppNotification(chat: ChatMessage, attender: Chat,
                                                 checkSession: Boolean = true): Boolean {
        val chatId = chat.chatId
        if (chatId == null || chatId.startsWith("\$")) return false
        if (attender.id == AppPreferences.getUserId()) return false
        if (Settings.isAppActive(chat.chid, chat.message.sequenceId)) return false
        if (checkSession) {
            // A lookup that returns true suppresses the notification. Pass checkSession =
            // false to skip this lookup.
            val result = messagesRepository.shouldSkipNotification(chat.chid, chat.messageId)
            if (result.data == true) return false
        }
        return true
    }

    /**
     * Calls onTextMessage directly instead of going through processMessages. It neither cancels
     * nor becomes refreshJob and sends only onTextMessage's own refresh.
     */
    fun onVisitorMessage(messageTable: Hashtable<String, Any>) {
        scope.launch {
            onTextMessage(messageTable)
        }
    }

    /**
     * Sent as a one-message batch, so it cancels any batch still running in refreshJob.
     */
    fun onBotMessage(messageTable: Hashtable<String, Any>) {
        scope.launch {
            processMessages(listOf(messageTable))
        }
    }

    /**
     * Returns at once; the work runs in a launched coroutine. That coroutine handles the tables in
     * order, then sends one refresh for the first chat id found and runs showBanner. If chatId is
     * passed, it is used instead of the tables' chid.
     */
    fun processMessages(
        messageTables: List<Hashtable<String, Any>>,
        rChatId: String? = null,
        chatId: String? = null,
        addedChat: Boolean = false,
        resetTimer: Boolean = false,
        showBanner: (() -> Unit)? = null
    ) {
        // Only the newest batch reaches its normal end. A cancelled batch still gets its refresh
        // from its own completion handler below.
        refreshJob?.cancel()

        // These locals are shared by the batch coroutine and its completion handler. isCompleted
        // tells a normal finish from a cancelled or failed one.
        var isCompleted = false
        var currentChatId = chatId
        var onCompleted = showBanner
        val job = scope.launch {
            for (messageTable in messageTables) {
                if (currentChatId == null) {
                    currentChatId = messageTable["chid"]?.toString()
                }
                onTextMessage(messageTable)
            }
            isCompleted = true
            broadcastRefresh(currentChatId, rChatId = rChatId, updateUnread = addedChat)
            onCompleted?.invoke()
            // Cleared after running, so a normal finish does not run the callback a second time.
            onCompleted = null
        }
        // With resetTimer, the job is not kept. A later call therefore cannot cancel it, and no
        // fallback handler is attached.
        if (!resetTimer) {
            refreshJob = job
        }
        if (!resetTimer) {
            // Fires on every ending. Cancellation or failure gives a non-null throwable, and
            // !isCompleted then sends the refresh and callback that the batch never reached. For
            // example, a batch cancelled by a newer call while on its second table still refreshes
            // the chat id taken from its first table.
            refreshJob?.invokeOnCompletion { throwable ->
                scope.launch {
                    if (throwable != null && !isCompleted) {
                        broadcastRefresh(currentChatId, rChatId = rChatId, updateUnread = addedChat)
                        onCompleted?.invoke()
                    }
                }
            }
        }
    }

    fun onMessageRead(messageTable: Hashtable<String, Any>) {
        scope.launch { }
    }

    /**
     * rChatId goes out as the refresh's "rchid".
     */
    fun onProactiveMessage(messageTable: Hashtable<String, Any>, rChatId: String?) {
        scope.launch {
            processMessages(listOf(messageTable), rChatId)
        }
    }

    fun onTypingStatus(messageTable: Hashtable<String, Any>) {
        scope.launch {
            processMessages(listOf(messageTable))
        }
    }

    /**
     * A null table does nothing.
     */
    fun onMessageDelivered(messageTable: Hashtable<String, Any>?) {
        scope.launch {
            messageTable?.let { processMessages(listOf(it)) }
        }
    }

    fun onMessageUpdated(messageTable: Hashtable<String, Any>) {
        scope.launch {
            processMessages(listOf(messageTable))
        }
    }

    /**
     * Failures inside runCatching are logged and skip the rest of that message's steps. The
     * launcher refresh after it runs either way, and its result is what is returned.
     */
    private suspend fun onTextMessage(messageTable: Hashtable<String, Any>): Unit? {
        // Text messages are handled one at a time
        return MainThreadScope.Locks.messagesMutex.withLock {
            runCatching {
                // "chid" is preferred over "r_chat_id"; with both absent, the id is the text
                // "null".
                val chatId = messageTable["chid"] ?: messageTable["r_chat_id"]
                val chidStr = chatId.toString()
                val decodedChatId = Settings.decodeChatId(chidStr)
                // With no stored chat, the message is neither notified, stored nor broadcast, but
                // the launcher is still refreshed.
                val chat = Settings.getChat(decodedChatId) ?: return@runCatching null

                var unreadCount: Int? = null
                val message = messageTable.toChatMessage(chidStr, chat = chat)
                val chatMessage = application?.let {
                    message.toMessage(it, gson)
                }

                AppPreferences.getPreferences()?.let { preferences ->
                    val proactiveMessageId = preferences.getString("proactive_received_msgid", "id")
                    if (canShowInAppNotification(message, chat)) {
                        // A message already stored as received proactively raises no notification
                        if (proactiveMessageId != null && !proactiveMessageId.equals(message.messageId, true)) {
                            saveNotification(message, StreamUtils.orEmpty(chatMessage?.formattedMessage))
                            // Chats in status 3 or 4 get no unread change; 4 is the status
                            // onChatEnd stores. The chat open in the message store gets 0, and any
                            // other chat gets its position plus one, while the global unread count
                            // rises by one.
                            if (chat.status != 4 && chat.status != 3) {
                                unreadCount = if (message.chatId == messageStore.activeChatId) 0 else chat.position + 1
                                Settings.setUnreadCount(SalesIQ.PushSettings.getUnreadCount() + 1)
                            }
                            // The stored proactive id is removed only after a notification has
                            // been raised for a different message.
                            val editor = preferences.edit()
                            editor.remove("proactive_received_msgid")
                            editor.apply()
                        }
                    }
                }

                if (StreamUtils.isNull(activeChat)) {
                    messagesRepository.handleBotMessage(message)
                } else if (activeChat != null) {
                    val result = messagesRepository.processBot(activeChat!!, message)
                    if (result.isSuccess) {
                        activeChat = null
                    }
                }

                // Every stored message also zeroes the queue times. The visitor's own messages
                // pass null for the bot flag.
                if (decodedChatId != null) {
                    chatRepository.updateConversation(
                        decodedChatId, message.message.sequenceId,
                        // A message of the other side says whether a bot answers the chat.
                        isBotAttender = if (message.isOwnerMessage) null else message.message.isBot,
                        unreadCount = unreadCount,
                        lastMessage = chatMessage,
                        queueStartTime = 0L, queueEndTime = 0L
                    )
                }

                // With startTimer, the "endchattimer" broadcast follows the refresh.
                broadcastRefresh(decodedChatId, startTimer = true)
                Unit
            }.onFailure { Settings.log(it) }
            SalesIQ.getApplicationManager()?.refreshLauncher()
        }
    }

    // The real-time connection's events, as PexEventHandler hands them over on the connection's thread; each goes to
    // its handler on the main-thread scope.

    /** A new chat of the visitor, or its place in the queue, as the server tells it. */
    fun onChatUpdate(data: Hashtable<String, Any?>) {
        scope.launch { onNewChat(data) }
    }

    /** A chat message: the operator's or a bot's, or the visitor's own from another device. */
    fun onChatMessage(data: Hashtable<String, Any>) {
        scope.launch { onWmsTextMessage(data) }
    }

    /** A chat event (ChatEventType): an operator joins or changes, the chat is forwarded, transferred, reopened or missed. */
    fun onChatAction(data: Hashtable<String, Any?>) {
        scope.launch { handleEvent { handleEventMessage(data) } }
    }

    /** The end of a chat: its row is marked ended (status 4), then the event goes on as onChatEnded and a message. */
    fun onChatEnd(data: Hashtable<String, Any>) {
        scope.launch {
            handleEvent {
                // With no stored chat, nothing is changed, not even the status.
                val event = eventOf(data) ?: return@handleEvent
                // The status is stored before the row update, and the chat is stored as a message
                // before the screen refreshes.
                chatRepository.updateStatus(event.chid, 4)
                onChatEnded(event.chid, event.chat, event.message)
                messagesRepository.handleBotMessage(event)
                broadcastRefresh(event.chid, event)
            }
        }
    }

    /** Runs one event's work; a failure is logged and ends only that event. */
    private suspend fun <T> handleEvent(block: suspend () -> T): T? =
        runCatching { block() }.onFailure { Settings.log(it) }.getOrNull()

    /** An event as a message of the stored chat it names (by chat id or real-time id); null when no such chat is stored. */
    private fun eventOf(table: Hashtable<String, Any>): ChatMessage? {
        // The id is decoded only for the lookup; the message keeps the text as received.
        val chatId = (table["chid"] ?: table["r_chat_id"]).toString()
        val chat = Settings.getChat(Settings.decodeChatId(chatId)) ?: return null
        return table.toChatMessage(chatId, chat = chat)
    }

    /**
     * Brings the chat's messages from the server (its conversation, stored as VISITORID) into the message store, unless
     * shouldSync is false, then has the chat screen refresh; realConversationId goes with the refresh as "rchid".
     */
    private fun queueMessages(chatId: String?, realConversationId: String? = null, shouldSync: Boolean = true) {
        chatId ?: return
        scope.launch {
            // Looked up by the chat id as given, without decoding.
            val chat = Settings.getChat(chatId)
            val conversationId = chat?.visitorId
            if (shouldSync && conversationId != null) {
                handleEvent {
                    // A failed sync is logged by handleEvent and the refresh below still goes out.
                    MessagesRepositoryImpl.getInstance(application!!).syncMessages(
                        chat.conversationId, conversationId, chatId, conversationId, null, null, false, true, false
                    )
                }
            }
            broadcastRefresh(chatId, rChatId = realConversationId)
        }
    }

    /** The visitor's own message, sent from this or another device. */
    private fun handleVisitorMessage(data: Hashtable<String, Any>, conversationId: String) {
        processMessages(listOf(data), chatId = conversationId)
    }

    /** The items of a message list that are not stored yet; the chat screen refreshes even when there are none. */
    private fun saveMessages(messages: ArrayList<Hashtable<String, Any?>>, conversationId: String?) {
        @Suppress("UNCHECKED_CAST")
        processMessages(messages as List<Hashtable<String, Any>>, chatId = conversationId)
    }

    /**
     * A chat event (an info message), named by its "action" (ChatEventType): its handler updates the chat's row, the
     * event is stored as a message of the chat, and the chat screen refreshes, with the connected banner when an
     * operator joins. An event without a known action only moves the chat's time.
     */
    private suspend fun handleEventMessage(message: Hashtable<String, Any?>) {
        @Suppress("UNCHECKED_CAST")
        val table = message as Hashtable<String, Any>
        val event = eventOf(table) ?: return
        val chatId = event.chid
        // The action is compared to each value; a missing or unknown action gives null and goes to
        // onChatCreated. For example, "reopen" selects ReOpen and so onChatResumed.
        val type = ChatEventType.values().firstOrNull { it.value == table["action"] }
        when (type) {
            ChatEventType.AcceptTransfer, ChatEventType.TransferChat ->
                onAttenderChanged(event.chat, event.message, table["attender"]?.toString())
            ChatEventType.AcceptForward -> onChatStatus(chatId, event.chat, event.message)
            ChatEventType.ForwardSupport -> onForwardSupport(chatId, table, event.message)
            ChatEventType.ReOpen -> onChatResumed(chatId, event.chat, event.message)
            ChatEventType.Missed -> onChatEnded(chatId, event.chat, event.message)
            ChatEventType.AddSupportRepresentative, ChatEventType.JoinSupport, ChatEventType.UpdateChatParticipant ->
                onChatParticipantUpdate(chatId, event.message, event.chat)
            null -> onChatCreated(chatId, event.message)
        }
        // Every event, whether known or not, is also stored as a message of the chat.
        messagesRepository.handleBotMessage(event)
        // Only JoinSupport asks for the connected banner, and broadcastRefresh shows it only when
        // the event has a sender.
        broadcastRefresh(chatId, event, showBanner = type == ChatEventType.JoinSupport)
    }

    /**
     * Maps each event's "action" text to the handler chosen in handleEventMessage.
     */
    private enum class ChatEventType(val value: String) {
        AcceptTransfer("acctranschat"),
        AddSupportRepresentative("addsupportrep"),
        AcceptForward("acceptforward"),
        ForwardSupport("forwardsupport"),
        JoinSupport("joinsupport"),
        TransferChat("transchat"),
        ReOpen("reopen"),
        Missed("missed"),
        UpdateChatParticipant("updatechatparticipant"),
    }

    companion object {
        private var instance: WmsConversationsEventsHandler? = null
        private val lock = Any()

        @JvmStatic
        fun getInstance(): WmsConversationsEventsHandler {
            // Returns the stored instance; when there is none, a new one is created and stored
            // under the lock.
            return instance ?: synchronized(lock) {
                WmsConversationsEventsHandler().also {
                    instance = it
                }
            }
        }
    }
}
