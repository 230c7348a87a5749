package app.chat2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseFragment
import app.chat.Message2
import app.chat3.ChatBinding
import app.chat3.ChatPrefs
import app.chat3.ChatQueueHelper
import app.chat3.ChatSession
import app.chat3.ColorUtils
import app.chat3.DepartmentUtils
import app.common.AppPreferences
import app.common.TimeUtils
import app.form.TranscriptEmailTask
import app.holder.AttachmentViewHolder
import app.holder.BottomViewHolder
import app.holder.ChatViewHolder
import app.holder.CloseTimer
import app.listener.ChatActionListener
import app.listener.ChatCallback
import app.listener.DepartmentListener
import app.listener.ItemClickHandler
import app.listener.ItemListener
import app.listener.MessageActionListener
import app.livechat.R
import app.pex.MessageSender
import app.state.Chat
import app.state.ChatAgent
import app.util.StreamUtils
import com.zoho.livechat.android.provider.ChatProvider
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ItemClickHandler,
    MessageActionListener, View.OnTouchListener, ItemListener, ChatCallback,
    DepartmentListener, ChatActionListener {
    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var chatAdapter: FormService? =
        null
    private var audioRecorder: ChatBinding? = null
    private var attachmentUri: Uri? = null
    private var pendingTime: Long = 0L
    private var salesIQChat: Chat? = null
    private var swipeWidth: Int = 0
    private var isAttached: Boolean = false
    private var conversationId: String? = null
    private var draftText: String = ""
    private var draftKey: String? = null
    private var pendingCount: Int = 0
    private var chatId: String? = null
    private var consentPending: Boolean = true
    private var coroutineJob: bb.q1_2? = null
    private var hasPendingUpdate: Boolean = false
    private var isTyping: Boolean = false
    private var isRefreshing: Boolean = false
    private var autoRefreshEnabled: Boolean = false
    private var chatId2: String? = null
    private var lastMessageTime: Long? = null
    private var queuePosition: Int = 0
    private val maxDuration = 3600
    private var initHandler: Handler? = null
    private val chatBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mainThreadCoroutineScope.launch {
            }
        }
    }
    private var pendingHandler: Handler? = null
    private var typingHandler: TimerHandler? =
        null
    private var attachmentView: AttachmentViewHolder? =
        null
    private var actionBar: androidx.appcompat.app.a_2? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    private var scrollListener: ScrollListener = ScrollListener()
    private var chatCloseTimer: CloseTimer? = null
    private var activeDialog: AlertDialog? = null

    lateinit var chatViewModel: ChatViewModel
    private var bottomViewHolder: BottomViewHolder? = null

    private val converter: u5.f_2 by lazy { u5.f_2() }

    private val slideUpAnimation: Animation? by lazy {
        if (X() != null) AnimationUtils.loadAnimation(X(), R.anim.slide_up) else null
    }

    private val slideDownAnimation: Animation? by lazy {
        if (X() != null) AnimationUtils.loadAnimation(X(), R.anim.slide_down) else null
    }

    /**
     * Refreshes the message list on the main thread whenever a message arrives.
     */
    private inner class RefreshHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    /**
     * Returns the size of the file behind the URI, or -1 when it cannot be determined.
     */
    private fun getFileSize(uri: Uri): Long {
        // First tries the document-file lookup; it counts only when the first check on it passes
        // and the second fails, otherwise the size stays -1 and the content resolver's "_size"
        // column is queried instead.
        val documentFile = X()?.let { z.a_2.b(it, uri) }
        var size = if (documentFile != null && documentFile.a() && !documentFile.c()) documentFile.d() else -1L
        if (size == -1L) {
            val contentResolver = Q()?.contentResolver
            val cursor = contentResolver?.query(uri, arrayOf("_size"), null, null, null)
            // An empty cursor leaves the size at -1, so callers must treat -1 as "unknown" rather
            // than as a zero-length file.
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(cursor.getColumnIndex("_size"))
            }
            // The cursor is closed whether or not a row was read; a null resolver or null cursor
            // skips the query and keeps -1.
            cursor?.close()
        }
        return size
    }

    /**
     * Builds a Message2 instance for sending.
     */
    private fun buildMessage(
        chat: Chat?,
        text: String?,
        messageType: Message2.MessageType = Message2.MessageType.Text,
        messageStatus: Message2.MessageStatus = Message2.MessageStatus.Sending
    ): Message2? {
        // One timestamp is reused for the creation time, both time fields and the derived string,
        // so all of them agree exactly for the new message.
        val messageTime = TimeUtils.getCurrentTime()

        // Returns null when no chat is given, so callers must handle a missing message.
        return chat?.let {
            Message2.create(
                it.convID,
                it.conversationId,
                it.chid,
                messageType,
                messageStatus,
                messageTime,
                ChatSession.getString(messageTime),
                text,
                messageTime,
                messageTime,
                ChatSession.getSenderId(),
                ChatSession.getSenderName()
            )
        }
    }

    private fun sendTextMessage(agent: ChatAgent) {
        // Bails out before touching the input or saving the chat, so an offline or chat-less tap
        // leaves the typed text in place.
        if (!AppPreferences.isOnline() || !StreamUtils.isNotNull(salesIQChat)) {
            Toast.makeText(X(), R.string.no_network, Toast.LENGTH_SHORT).show()
            return
        }

        if (StreamUtils.isNotNull(chatViewHolder.inputView)) {
            ChatSession.clearInput(chatViewHolder.inputView)
        }

        salesIQChat?.apply {
            agentId = agent.id
            agentName = agent.name
        }

        // The agent id and name are saved on the chat before the message is built, so the stored
        // chat already names this agent when the send starts.
        ChatProvider.save(salesIQChat)

        val messageTime = TimeUtils.getCurrentTime()

        val message = Message2.create(
            salesIQChat!!.convID,
            salesIQChat?.conversationId,
            salesIQChat!!.chid,
            Message2.MessageType.Text,
            Message2.MessageStatus.Sending,
            messageTime,
            ChatSession.getString(messageTime),
            agent.name,
            messageTime,
            messageTime,
            ChatSession.getSenderId(),
            ChatSession.getSenderName()
        )

        // The message is added to the view model in Sending status before the network send starts,
        // so it appears at once; the sender reports back through this fragment's callback using
        // the same message id.
        chatViewModel.addMessage(message)

        val sender = MessageSender(
            salesIQChat,
            ChatSession.getAvuid(),
            agent.name,
            message.messageId
        )
        sender.setCallback(this)
        sender.start()
    }

    private fun startDepartmentChat(chat: Chat) {
        // A chat with no department id is not started; a general failure message is shown and
        // conversationId is left unchanged.
        if (!StreamUtils.isNotNull(chat.departmentId)) {
            ChatSession.logError("Department Id is Null")
            ChatQueueHelper.show(getString(R.string.general_failure_error), 1)
        } else {
            conversationId = chat.convID

            chatViewModel.startNewConversation(
                chat.convID, chat.chid,
                chat.departmentId!!, chat.status,
                chat.queuePosition, chat.title,
                chat.isRead
            )
        }
    }

    /**
     * pendingCount is divided by 10, so a count of 35 reads as 3 seconds; integer division drops
     * the remainder.
     */
    private fun getElapsedSeconds(): Int = pendingCount / 10

    /**
     * Starts or continues a conversation depending on chat data and optional message.
     */
    private fun startNewConversation(chat: Chat?, message: Message2?, finished: Boolean) {
        // All work runs in the main-thread scope because it touches views such as the input field.
        mainThreadCoroutineScope.launch {
            chatViewHolder.inputView.setText("")

            if (StreamUtils.isNotNull(chat)) {
                var msg = message

                // Only a finished call with a message given prepares that message; a missing
                // message is looked up afterwards from the chat's first stored message.
                if (finished && msg != null) {
                    chatViewModel.prepareMessage(msg)
                }

                val department = DepartmentUtils.getDepartmentById(chat.departmentId)

                if (msg == null) {
                    msg = chatViewModel.getFirstMessage(null, chat.chid)
                }

                // A department that cannot accept chats while a wait is running ends the wait and
                // opens the session instead of applying the message.
                if (StreamUtils.isNotNull(department) && !department.canAcceptChat() && ChatSession.getWaitTime() > 0L) {
                    ChatSession.stopWait()
                    openChatSessionFor(chat.chid)
                } else if (StreamUtils.isNotNull(msg)) {
                    if (chat.departmentId == null) {
                        if (StreamUtils.isNotNull(ChatPrefs.getState())) {
                            // With no department, input is enabled only for the chat whose chid
                            // equals "trigger_temp_chid", ignoring case.
                            setInputEnabled2("trigger_temp_chid".equals(chat.chid, ignoreCase = true))
                        } else {
                            if (ChatSession.isWaiting()) {
                                // When no state is stored yet and a wait is in progress, the
                                // decision is deferred until the session is ready and rechecked
                                // against the state then.
                                ChatSession.runWhenReady {
                                    if (StreamUtils.isNotNull(ChatPrefs.getState())) {
                                        if (ChatSession.isPendingMode(ChatPrefs.getState())) {
                                            applyChatData(chat)
                                        } else {
                                            setInputEnabled2("trigger_temp_chid".equals(chat.chid, ignoreCase = true))
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        val lastMsg =
                            chatViewModel.getLastMessage(null, chat.chid)
                        // A last message that failed keeps the wait running and skips applying
                        // chat data; a null last message counts as not failed.
                        if (lastMsg?.status != Message2.MessageStatus.Failure) {
                            ChatSession.stopWait()
                            applyChatData(chat)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens InputStream for a given URI.
     */
    private fun openUriStream(uri: Uri?): InputStream? {
        var stream: InputStream? = null
        runCatching {
            if (uri.toString().startsWith("content://")) {
                Q()?.contentResolver?.let {
                    stream = it.openInputStream(uri!!)
                }
            } else {
                stream = FileInputStream(uri?.path)
            }
        }.exceptionOrNull()?.let {
            ChatSession.logException(it)
        }
        return stream
    }

    /**
     * Resets input/typing state.
     */
    private fun resetTypingState() {
        // Restarts the typing timer from now with a zero count, then posts message 0 to the
        // handler so it starts ticking.
        pendingTime = System.currentTimeMillis()
        pendingCount = 0
        isTyping = true
        chatViewHolder.draftInput.setText("")
        typingHandler?.sendEmptyMessage(0)
    }

    private fun updateHintVisibility() {
        val hiddenForStatus = when {
            !ChatSession.isChatAvailable() -> {
                // Statuses 2 and 7 always hide the hint; status 4 hides it only when chat is
                // available.
                salesIQChat?.status == 2 || salesIQChat?.status == 7
            }

            else -> {
                salesIQChat?.status == 2 || salesIQChat?.status == 7 || salesIQChat?.status == 4
            }
        }

        // The hint needs all three: a status that does not hide it, not being offline, and the
        // preference enabled.
        val showHint = !hiddenForStatus && !ChatSession.isOffline() && ChatPrefs.isEnabled()

        if (showHint) {
            chatViewHolder.statusText.apply {
                visibility = View.VISIBLE
                text = ChatSession.getStatusMessage(Q()?.applicationContext)
            }
        } else {
            chatViewHolder.statusText.visibility = View.GONE
        }
    }

    companion object {
        private var unreadCount: Int? = null

        private fun applyDialogButtonStyle(alertDialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface) {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ColorUtils.getColor(fragment.X(), R.attr.dialogButtonColor))
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ColorUtils.getColor(fragment.X(), R.attr.dialogButtonColor))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).typeface = AppPreferences.getTypeface()
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).typeface = AppPreferences.getTypeface()
        }

        private fun requestChatForEmail(emailID: String, fragment: ChatFragment, dialogInterface: DialogInterface, which: Int) {
            val arrayList = ArrayList<String>()
            arrayList.add(emailID)
            TranscriptEmailTask(
                fragment.salesIQChat?.chid,
                fragment.salesIQChat?.conversationId, arrayList
            ) { chatId, code -> onChatActionResult(fragment, chatId, code) }
                .start()
        }

        private fun retryFailedMessage(
            message: Message2,
            fragment: ChatFragment,
            layout: LinearLayout,
            bottomSheetDialog: com.google.android.material.bottomsheet.a_2?,
            view: View
        ) {
            // Retrying needs a network, a failed message and a chat whose status is not 4; the
            // sheet is dismissed in every case.
            if (AppPreferences.isOnline()) {
                if (message.status == Message2.MessageStatus.Failure && StreamUtils.isNotNull(fragment.salesIQChat)) {
                    if (fragment.salesIQChat?.status != 4) {
                        fragment.restoreMessage(message.chatId, message.messageId)
                    }
                }
            } else {
                Toast.makeText(layout.context, R.string.no_network, Toast.LENGTH_SHORT).show()
            }
            bottomSheetDialog?.dismiss()
        }

        /**
         * Transcript results are routed to the fragment's error handler with the returned chat id
         * and code.
         */
        private fun onChatActionResult(fragment: ChatFragment, chatId: String, code: Int) {
            fragment.handleChatError(chatId, code)
        }

        private fun onMessageAction(
            fragment: ChatFragment,
            message: Message2,
            bottomSheetDialog: com.google.android.material.bottomsheet.a_2?,
            view: View
        ) {
            // Deletes by chat id and message id, then closes the sheet.
            fragment.chatViewModel.deleteMessage(message.chatId, message.messageId)
            bottomSheetDialog?.dismiss()
        }

        private fun onConfirmExit(fragment: ChatFragment, dialogInterface: DialogInterface, which: Int) {
            fragment.endChat()
        }

        private fun applyDialogButtonColors(alertDialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ColorUtils.getColor(fragment.X(), R.attr.dialogButtonColor))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ColorUtils.getColor(fragment.X(), R.attr.dialogButtonColor))
        }

        private fun onDialogNoOp(dialogInterface: DialogInterface) {
        }

        private fun onDialogDismissNoOp(dialogInterface: DialogInterface) {
        }

        private fun applyPositiveButtonColor(alertDialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ColorUtils.getColor(fragment.X(), R.attr.dialogButtonColor))
        }
    }
}
