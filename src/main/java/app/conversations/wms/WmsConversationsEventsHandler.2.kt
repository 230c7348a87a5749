package app.conversations.wms

import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.ChatMessage
import app.common.Settings
import conversation.data.ConversationsLocalDataSource
import app.livechat.NotificationHelper
import app.livechat.SalesIQ
import app.mappers.toChatMessage
import app.mappers.toMessage
import app.messages.MessagesRepository
import app.model.Message
import app.preferences.AppPreferences
import app.livechat.PushSettings
import app.repository.ChatRepository
import app.scopes.MainThreadScope
import app.state.Chat
import app.store.MessageStore
import app.utils.StreamUtils
import app.utils.VibrationUtils
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.a_2
import com.zoho.livechat.android.provider.b_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.util.Hashtable

class WmsConversationsEventsHandler private constructor() {

    /**
     * This is set elsewhere. While it is non-null, incoming messages are routed to processBot
     * instead of handleBotMessage.
     */
    private var activeChat: ChatMessage? = null
    private var refreshJob: Job? = null
    private var pendingJob: Job? = null

    /**
     * All work is launched on the main-thread scope. Ordering between messages depends on the
     * shared mutex, not on this scope.
     */
    private val scope: CoroutineScope
        get() = MainThreadScope.scope

    private val application: Application?
        get() = MobilistenInitProvider.o.a()

    private val contentResolver: ContentResolver?
        get() = application?.contentResolver

    private val chatRepository: ChatRepository by lazy { ChatRepository.getInstance() }

    /**
     * The first access throws if the application is not yet available. After that, the instance is
     * cached for the handler's lifetime.
     */
    private val messageStore: MessageStore by lazy {
        MessageStore.getInstance(application!!)
    }

    private val messagesRepository: MessagesRepository by lazy { MessagesRepository() }

    private val configStore: PushSettings by lazy { PushSettings() }

    private val dbHelper: ConversationsLocalDataSource by lazy {
        ConversationsLocalDataSource.getInstance(application!!)
    }

    private fun saveNotification(chat: ChatMessage, sessionId: String) {
        val app = application
        // Notifications are stored and shown only for a logged-in user with an available
        // application and content resolver. Otherwise this call does nothing.
        if (StreamUtils.isNotNull(app) && Settings.isLoggedIn() && StreamUtils.isNotNull(contentResolver)) {
            val resolver = contentResolver!!
            val chid  = chat.chid
            val uniqueId = chat.chatId
            val sender = chat.sender
            a_2.o(
                resolver, chid, uniqueId, sender,
                b_2.d_2.WMS, null, null,
                sessionId, null, null, chat.message.sequenceId
            )
            NotificationHelper.sendNotification(
                app, chid, chat.title,
                StreamUtils.orEmpty(sender), sessionId,
                SalesIQ.Chats.getUnreadCount().toString()
            )
        }
    }

    private fun launchUpdate(messageTable: Hashtable<String, Any>, sessionId: String) {
        scope.launch {
            processMessages(listOf(messageTable), sessionId)
        }
    }

    private suspend fun onChatCreated(chatId: String?, message: Message) {
        chatId?.let {
            chatRepository.updateConversation(it, message.clientTime)
        }
    }

    private suspend fun onChatParticipantUpdate(chatId: String?, message: Message, chat: Chat?) {
        if (chatId == null) return

        // A chat-monitor join keeps the current operator and only moves the position forward.
        // Every other participant update clears the operator id, name and image.
        takeIf {
            message.infoMessage?.mode == Message.InfoMessage.InfoMessageAction.ChatMonitorJoin.value
        }?.let {
            it.chatRepository.updateConversation(
                chatId, message.clientTime,
                position = chat?.position?.plus(1)
            )
        } ?: run {
            message.infoMessage?.operationUser
            message.infoMessage?.operationUser
            message.infoMessage?.operationUser
            chatRepository.updateConversation(
                chatId, message.clientTime,
                operatorId = null, operatorName = null, operatorImage = null
            )
        }
    }

    private suspend fun onAttenderChanged(chat: Chat?, message: Message, attender: String?) {
        if (chat == null) return

        // The attender email is saved even if the conversation update below fails.
        AppPreferences.getInstance()?.edit()?.let {
            it.putString("attenderemail", attender)
            it.apply()
        }

        message.infoMessage?.operationUser
        message.infoMessage?.operationUser
        message.infoMessage?.operationUser
        // Resetting both queue times to 0 and setting state to false marks the chat as no longer
        // waiting in the queue.
        chatRepository.updateConversation(
            message.chatId, message.clientTime,
            state = false, position = chat.position + 1,
            operatorId = null,
            attender = attender,
            operatorName = null, operatorImage = null,
            lastMessage = message,
            queueStartTime = 0L, queueEndTime = 0L
        )
    }

    private suspend fun onForwardSupport(chatId: String?, table: Hashtable<String, Any>, message: Message) {
        if (chatId == null) return

        // A missing or unparsable value is stored as -1.
        chatRepository.updatePosition(
            chatId, StreamUtils.toLong(table["current_position"], -1L),
            StreamUtils.toLong(table["average_response_time"], -1L)
        )
        chatRepository.updateConversation(chatId, message.clientTime)
    }

    private suspend fun onChatStatus(chatId: String?, chat: Chat?, message: Message) {
        if (chatId == null) return
        message.infoMessage?.operationUser
        message.infoMessage?.operationUser
        message.infoMessage?.operationUser
        chatRepository.updateConversation(
            chatId, message.clientTime,
            state = false, position = chat?.position?.plus(1),
            operatorId = null, operatorName = null, operatorImage = null
        )
    }

    private suspend fun onChatResumed(chatId: String?, chat: Chat?, message: Message) {
        if (chatId == null) return
        chatRepository.updateConversation(
            chatId, message.clientTime,
            position = chat?.position?.plus(1)
        )
    }

    private suspend fun onChatEnded(chatId: String?, chat: Chat?, message: Message) {
        if (chatId == null) return

        message.infoMessage?.operationUser
        message.infoMessage?.operationUser
        message.infoMessage?.operationUser
        chatRepository.updateConversation(
            chatId, message.clientTime, state = false,
            position = chat?.position?.plus(1),
            operatorId = null, operatorName = null, operatorImage = null
        )
    }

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

        // An explicit chatId takes priority over the chid of the chat message. If neither is set,
        // the intent carries no "chid".
        val chid = chatId ?: chat?.chid
        if (chid != null) {
            refreshIntent.putExtra("chid", chid)
        }

        // Setting updateUnread only adds the StartWaitingTimer extra. The end-chat timer is a
        // separate broadcast, controlled by startTimer.
        if (updateUnread) {
            refreshIntent.putExtra("StartWaitingTimer", true)
        }

        // The connected banner is requested only when the message has a sender, whose name is then
        // shown.
        if (showBanner && StreamUtils.isNotNull(chat?.sender)) {
            // Vibration pattern: no delay, 120 ms on, 1000 ms off, then 0 ms on.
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
            chat.toMessage(app, configStore)
        } else null

        chatRepository.updateConversation(
            chat.chid, lastSeen,
            state = chat.isOwnerMessage,
            lastMessage = lastMessage
        )

        // The third argument is startTimer, so every last-message update also sends the end-chat
        // timer broadcast.
        broadcastRefresh(chat.chid, null, true)
    }

    private suspend fun canShowInAppNotification(chat: ChatMessage, attender: Chat,
                                                 checkSession: Boolean = true): Boolean {
        val chatId = chat.chatId
        // A chat id beginning with "$" never raises an in-app notification.
        if (chatId == null || chatId.startsWith("\$")) return false
        // The user's own messages, and messages for a chat that is currently open and active,
        // never notify.
        if (attender.id == AppPreferences.getUserId()) return false
        if (Settings.isAppActive(chat.chid, chat.message.sequenceId)) return false
        if (checkSession) {
            // A session lookup that returns true suppresses the notification. Pass checkSession =
            // false to skip this lookup.
            val result = messagesRepository.getSessionInfo(chat.chid, chat.messageId)
            if (result.data == true) return false
        }
        return true
    }

    fun onVisitorMessage(messageTable: Hashtable<String, Any>) {
        scope.launch {
            onTextMessage(messageTable)
        }
    }

    fun onBotMessage(messageTable: Hashtable<String, Any>) {
        scope.launch {
            processMessages(listOf(messageTable))
        }
    }

    fun processMessages(
        messageTables: List<Hashtable<String, Any>>,
        rChatId: String? = null,
        chatId: String? = null,
        addedChat: Boolean = false,
        resetTimer: Boolean = false,
        showBanner: (() -> Unit)? = null
    ) {
        // A new batch cancels the batch still running, so only the latest one sends its final
        // refresh. Batches started with resetTimer are never stored in refreshJob, so later calls
        // cannot cancel them.
        refreshJob?.cancel()

        var isCompleted = false
        var currentChatId = chatId
        var onCompleted = showBanner
        val job = scope.launch {
            for (messageTable in messageTables) {
                // When no chatId is passed in, the first table that has a "chid" decides which
                // chat the final refresh targets.
                if (currentChatId == null) {
                    currentChatId = messageTable["chid"]?.toString()
                }
                onTextMessage(messageTable)
            }
            isCompleted = true
            broadcastRefresh(currentChatId, rChatId = rChatId, updateUnread = addedChat)
            onCompleted?.invoke()
            // Clearing the callback means a later completion handler cannot run the banner
            // callback a second time.
            onCompleted = null
        }
        if (!resetTimer) {
            refreshJob = job
        }
        if (!resetTimer) {
            // If the tracked job is cancelled or fails before its loop finishes, this handler
            // still sends the refresh and runs the banner callback, so listeners are not left
            // without an update. The isCompleted check stops a second refresh when the loop had
            // already finished.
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

    private suspend fun onTextMessage(messageTable: Hashtable<String, Any>): Unit? {
        // Text messages are handled one at a time
        return MainThreadScope.Locks.messagesMutex.withLock {
            // Any failure inside this block is logged and swallowed. The call below it still runs
            // whether the message succeeded, failed or was skipped.
            runCatching {
                // A table with neither key becomes the string "null". That string then goes into
                // decoding and lookup, and an unknown chat ends here with null.
                val chatId = messageTable["chid"] ?: messageTable["r_chat_id"]
                val chidStr = chatId.toString()
                val decodedChatId = Settings.decodeChatId(chidStr)
                val chat = Settings.getChat(decodedChatId) ?: return@runCatching null

                var unreadCount: Int? = null
                val message = messageTable.toChatMessage(chidStr, chat = chat)
                val chatMessage = application?.let {
                    message.toMessage(it, configStore)
                }

                AppPreferences.getInstance()?.let { preferences ->
                    val proactiveMessageId = preferences.getString("proactive_received_msgid", "id")
                    if (canShowInAppNotification(message, chat)) {
                        // A message already stored as received proactively raises no notification
                        if (proactiveMessageId != null && !proactiveMessageId.equals(message.messageId, true)) {
                            saveNotification(message, StreamUtils.orEmpty(chatMessage?.formattedMessage))
                            // Chats with status 3 or 4 still get a notification, but their
                            // position and the global unread count are left unchanged.
                            if (chat.status != 4 && chat.status != 3) {
                                // For the open chat, the stored position is reset to 0. Otherwise
                                // it is one more than the current value, for example 2 becomes 3.
                                unreadCount = if (message.chatId == messageStore.activeChatId) 0 else chat.position + 1
                                Settings.setUnreadCount(SalesIQ.Chats.getUnreadCount() + 1)
                            }
                            val editor = preferences.edit()
                            editor.remove("proactive_received_msgid")
                            editor.apply()
                        }
                    }
                }

                // With no pending active chat, the message goes to the bot handler. Otherwise it
                // is processed against that chat, which is cleared only when processing succeeds.
                if (StreamUtils.isNull(activeChat)) {
                    messagesRepository.handleBotMessage(message)
                } else if (activeChat != null) {
                    val result = messagesRepository.processBot(activeChat!!, message)
                    if (result.isSuccess) {
                        activeChat = null
                    }
                }

                if (decodedChatId != null) {
                    chatRepository.updateConversation(
                        decodedChatId, message.message.sequenceId,
                        position = unreadCount,
                        lastMessage = chatMessage,
                        queueStartTime = 0L, queueEndTime = 0L
                    )
                }

                broadcastRefresh(decodedChatId, startTimer = true)
                Unit
            }.onFailure { Settings.log(it) }
            SalesIQ.getApplicationManager()?.M()
        }
    }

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
            // The lock is taken only when no instance exists yet. The instance is assigned inside
            // the lock.
            return instance ?: synchronized(lock) {
                WmsConversationsEventsHandler().also {
                    instance = it
                }
            }
        }
    }
}
