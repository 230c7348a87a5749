package app.chat2

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.dialog.ArticlesBaseFragment
import com.zoho.livechat.android.provider.ChatProvider
import common.StreamUtils
import core.TimeUtils
import listeners.ChatActionListener
import listeners.ChatEventListener
import listeners.ItemClickHandler
import listeners.ItemListener
import listeners.MessageActionListener
import listeners.TimerListener
import messages.Message2
import messages.Message2.MessageStatus
import messages.Message2.MessageType
import app.state.Chat
import app.pex.PexManager
import app.livechat.AttrIds as Attrs
import tasks.ChatStatusTask
import app.form.PresenceTask
import utils.ChatPrefs
import app.chat3.ChatSession
import app.chat3.ColorUtils
import app.chat3.DepartmentUtils
import views.ChatCountdownTimer
import views.ChatViewHolder

class ChatFragment() : ArticlesBaseFragment(), View.OnClickListener, TextWatcher, ItemClickHandler, ChatEventListener, View.OnTouchListener, ItemListener, MessageActionListener, TimerListener, ChatActionListener {
    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var typingHandler: Handler? = null
    private var initHandler: InitHandler? = null
    private var pendingHandler: Handler? = null
    private var salesIQChat: Chat? = null
    private var countdownTimer: ChatCountdownTimer? = null

    private fun sendQuestion(text: String?, respondedMessage: Message2.RespondedMessage?) {
        // An enabled conversation that is disabled or blocked shows the form alert and sends
        // nothing.
        if (ChatSession.isConversationEnabled() && (ChatSession.isChatDisabled() || ChatSession.isChatBlocked())) {
            showFormAlert()
            return
        }
        // Without an enabled conversation, the chat is marked status 5 and synced before a new
        // chat is started with the question.
        if (!ChatSession.isConversationEnabled()) {
            salesIQChat?.status = 5
            ChatProvider.syncChat(salesIQChat)
            startChat(null, text, respondedMessage)
        }
        else if (StreamUtils.isNotNull(salesIQChat)) {
            // The first question clears the flag before anything else, so a second send goes
            // through the plain message path. It takes the first department returned and locally
            // creates a Sending message using the server time for every timestamp.
            if (ChatPrefs.isFirstQuestion()) {
                ChatPrefs.setFirstQuestion(false)
                // get(0) throws when no department is returned.
                val department = DepartmentUtils.getDepartments(true, null).get(0)
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name
                salesIQChat?.question = text
                salesIQChat?.status = 5
                ChatProvider.syncChat(salesIQChat)
                val messageTime: Long = TimeUtils.getServerTime()
                val chat = salesIQChat!!
                val conversationId = chat.conversationId
                val visitId = salesIQChat?.visitId
                val chid = salesIQChat!!.chid
                val messageType = MessageType.Question
                val status = MessageStatus.Sending
                val timeLabel = ChatSession.getString(messageTime)
                val message = Message2.create(conversationId, visitId, chid, messageType, status, messageTime, timeLabel, text, messageTime, messageTime, ChatSession.getSenderName(), ChatSession.getSenderId())
                getChatViewModel().addMessage(message)
                confirmThenSend(salesIQChat, message, false)
            }
            else {
                salesIQChat?.attenderName = ""
                salesIQChat?.status = 5
                salesIQChat?.question = text
                ChatProvider.syncChat(salesIQChat)
                val message = MessageBuilder.buildMessage(salesIQChat, text, TimeUtils.getServerTime(), ChatSession.getSenderName(), ChatSession.getSenderId(), null, MessageType.Question, MessageStatus.Sent)
                // The responded message is attached to a copy, so the built message is left
                // unchanged. Nothing is saved when building returns null, yet sendChatMessage
                // still runs.
                val repliedMessage = message?.copy(respondedMessage = respondedMessage)
                if (repliedMessage != null) {
                    getChatViewModel().saveMessage(repliedMessage)
                }
                sendChatMessage(true)
            }
        }
    }

    private fun onInputDialogCancel(text: String?, dialog: DialogInterface?) {
        val editText: EditText = chatViewHolder.msgEditText
        setInputText(editText, text)
    }

    private fun setTimerCountdown(startTime: Long, endTime: Long) {
        val time: Long
        var remaining: Int
        time = startTime
        // The end time is turned into an integer and then into seconds left from startTime. A
        // positive count starts a one-second-tick timer, for example 90 seconds gives 90000 ms.
        remaining = ChatSession.getInteger(endTime)
        remaining = ChatSession.getRemainingSeconds(time, remaining)
        // Any running timer is cancelled first, so two countdowns never tick at once.
        if (StreamUtils.isNotNull(countdownTimer)) {
            countdownTimer?.cancel()
        }
        if (remaining > 0) {
            countdownTimer = ChatCountdownTimer((remaining * 1000).toLong(), 1000L).also { it.setListener(this) }
            countdownTimer?.start()
        }
        else if (StreamUtils.isNotNull(salesIQChat)) {
            val chat = salesIQChat
            if (!(chat != null && chat.status == 2)) {
                val currentChat = salesIQChat
                ChatStatusTask(currentChat?.visitId, true).execute()
            }
        }
    }

    private fun onDialogDismiss(dialog: AlertDialog, dialogInterface: DialogInterface?) {
        // Button ids -2 and -1 are the negative and positive buttons. Both take the themed dialog
        // button colour.
        dialog.getButton(-2).setTextColor(ColorUtils.getColor(X(), Attrs.dialogButtonColor))
        dialog.getButton(-1).setTextColor(ColorUtils.getColor(X(), Attrs.dialogButtonColor))
    }

    private fun onRestoreInputClick(text: String?, di: DialogInterface, which: Int) {
        di.dismiss()
        val editText: EditText = chatViewHolder.msgEditText
        setInputText(editText, text)
    }

    /**
     * Returns true when the last message of the current chat asks the visitor to hold input.
     * Status 4 and status 3 chats never count as awaiting. A missing chat, layout manager, message
     * list or last message gives false.
     */
    private fun isAwaitingAgent(): Boolean {
        var awaiting: Int
        if (StreamUtils.isNotNull(salesIQChat) && StreamUtils.isNotNull(layoutManager)) {
            val value = getChatViewModel().messages.value
            if (value != null) {
                val message: Message2? = ia.n_2.z(value)
                if (message != null) {
                    val chat = salesIQChat
                    if (chat != null && chat.isBotConversation) {
                        awaiting = if (!message.isInputDisabled)
                            if (StreamUtils.isNotNull(message.meta)) {
                                val metaStatus = message.meta?.status
                                if (metaStatus != null && metaStatus.equals("pending", true)) {
                                    val elapsed = TimeUtils.getServerTime() - message.time
                                    // A bot message whose meta status is "pending" blocks input
                                    // only for three minutes after its time. After that it counts
                                    // as not awaiting, even if still pending.
                                    if (elapsed < 180000L) {
                                        // re-check once the three-minute pending window has passed
                                        pendingHandler?.removeMessages(0)
                                        // Re-posts the empty message 0 so the handler fires once
                                        // the 180000 ms window closes, refreshing the list and
                                        // re-evaluating input. Removing pending copies first keeps
                                        // only one scheduled refresh. Example: elapsed 30000 gives
                                        // a delay of 150000.
                                        pendingHandler?.sendEmptyMessageDelayed(0, (180000 - elapsed))
                                        1
                                    }
                                    else {
                                        0
                                    }
                                }
                                else if (message.meta?.hideInput == true) {
                                    1
                                }
                                else {
                                    0
                                }
                            }
                            else {
                                0
                            }
                        else {
                            1
                        }
                        // This check runs after the pending/hideInput result and can only raise it
                        // to 1. Waiting for a reply, or a non-skippable "wait_for_user_input"
                        // action, blocks input whatever the earlier branch decided.
                        if (!message.isWaitingForReply) {
                            if (StreamUtils.isNotNull(message.meta?.action)) {
                                val action = message.meta?.action
                                if (action != null && action.equals("wait_for_user_input", true) && message.meta?.skippable == false) {
                                    awaiting = 1
                                }
                            }
                        }
                        else {
                            awaiting = 1
                        }
                    }
                    else if (!message.isWaitingForReply && (!StreamUtils.isNotNull(message.meta) || message.meta?.hideInput != true)) {
                        if (!StreamUtils.isNotNull(message.meta?.action)) {
                            awaiting = 0
                        }
                        else {
                            val action = message.meta?.action
                            awaiting = if (action != null && action.equals("wait_for_user_input", true) && message.meta?.skippable == false) 1 else 0
                        }
                    }
                    else {
                        awaiting = 1
                    }
                }
                else {
                    awaiting = 0
                }
            }
            else {
                awaiting = 0
            }
        }
        else {
            awaiting = 0
        }
        // The awaiting flag is honoured only when the chat status is neither 4 nor 3.
        if (awaiting != 0) {
            if (!StreamUtils.isNotNull(salesIQChat)) {
                return true
            }
            val chat = salesIQChat
            if (!(chat != null && chat.status == 4)) {
                val currentChat = salesIQChat
                if (!(currentChat != null && currentChat.status == 3)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Handlers are created before any branch so that scheduling code in isAwaitingAgent finds
     * them. The branches split on whether a chat exists and on its status.
     */
    private suspend fun initializeChatView() {
        typingHandler = TimerHandler()
        initHandler = InitHandler()
        pendingHandler = MainHandler()
        if (StreamUtils.isNotNull(chatViewHolder.rootLayout)) {
            if (ColorUtils.getThemeName(chatViewHolder.rootLayout.context).equals("DARK", true)) {
                chatViewHolder.backgroundView.visibility = View.GONE
            }
            else {
                chatViewHolder.backgroundView.visibility = View.VISIBLE
            }
        }
        if (!StreamUtils.isNotNull(salesIQChat)) {
            chatViewHolder.messagesLayout.visibility = View.GONE
            chatViewHolder.startChatLayout.visibility = View.VISIBLE
            val question = restoreQuestionText()
            initChatScreen()
            val chat = salesIQChat
            // Chats in status 2 or 7 skip the presence task. The task also needs tracking on, the
            // app online and the operator not busy.
            val skipProactive = chat != null && (chat.status == 2 || chat.status == 7)
            if (!skipProactive && ChatPrefs.isTrackingEnabled() && !ChatSession.isAppOffline() && !ChatSession.isOperatorBusy()) {
                PresenceTask(ChatSession.getVisitorId()).start()
            }
            val chatForm = ChatPrefs.getChatForm()
            val visitorForm = ChatPrefs.getVisitorForm()
            var formsEmpty = true
            // Forms count as present only when at least one exists and neither is empty. That
            // choice decides between sendMessageText and sendMessage.
            if ((visitorForm != null || chatForm != null) && !ChatSession.isVisitorFormEmpty(visitorForm) && !ChatSession.isChatFormEmpty(chatForm)) {
                formsEmpty = false
            }
            if (StreamUtils.isNotNull(question)) {
                val bundle = arguments
                // A question is sent automatically only when it came in the fragment arguments,
                // not when it was only restored from saved input.
                if (StreamUtils.isNotNull(bundle?.getString("question", null))) {
                    if (ChatSession.isConsentRequired()) {
                        val noForms = formsEmpty
                        // The flag is copied into a val so the dialog callback captures its value
                        // at this moment.
                        showConsentDialog(question) { di, which -> onSendConfirmed(noForms, question, di, which) }
                    }
                    else if (ChatSession.isConversationEnabled() && !formsEmpty) {
                        sendMessageText(question)
                    }
                    else {
                        sendMessage(question)
                    }
                }
            }
        }
        else if (salesIQChat?.status != 1 && salesIQChat?.status != 5 && salesIQChat?.status != 6) {
            // A status 7 chat shows the GDPR consent only when it was opened to join a proactive
            // chat.
            if (salesIQChat?.status == 7 && arguments?.getBoolean("join_proactive_chat", false) == true) {
                showGdprConsent(salesIQChat, ChatSession.getProactiveChatType())
            }
            else if (salesIQChat?.status == 2) {
                // A status 2 chat reconnects when the connection is not CONNECTED. Its messages
                // are synced only when both chid and visitId are present, which the !! calls rely
                // on.
                if (PexManager.getStatus() != PexManager.ConnectionState.CONNECTED) {
                    TimeUtils.reconnect()
                }
                var flag = true
                if (StreamUtils.isNotNull(salesIQChat?.chid)) {
                    if (!StreamUtils.isNotNull(salesIQChat?.visitId)) {
                        flag = false
                    }
                }
                else {
                    flag = false
                }
                if (flag) {
                    val viewModel = getChatViewModel()
                    viewModel.syncMessages(salesIQChat?.chid!!, salesIQChat?.visitId!!)
                }
            }
        }
        else {
            val chatViewModel = getChatViewModel()
            val chat = salesIQChat!!
            val chid = chat.chid
            val message = chatViewModel.getLastMessage(chid)
            // A chat with no visit yet and a last message that did not fail is still being opened.
            // The branch taken depends on department availability and on whether the chid is still
            // a temporary placeholder.
            if (salesIQChat?.visitId == null && StreamUtils.isNotNull(message) && message?.status != MessageStatus.Failure) {
                if (!ChatSession.isChatDisabled()) {
                    val department = DepartmentUtils.getDepartmentEntity(salesIQChat?.deptid)
                    // An offline department with a positive wait time opens the chat session
                    // instead of sending.
                    if (!department.isOnline && ChatSession.getChatWaitTime() > 0L) {
                        openChatSession(salesIQChat!!.chid)
                    }
                    else if (StreamUtils.isNotNull(salesIQChat?.chid) && !"temp_chid".equals(salesIQChat?.chid, true) && !"trigger_temp_chid".equals(salesIQChat?.chid, true)) {
                        // A real chid shows the proactive question only when no connection or chat
                        // is pending.
                        if (TimeUtils.getPendingConnection() == null && !ChatPrefs.isChatPending()) {
                            showProactiveQuestion(salesIQChat)
                        }
                    }
                    else if ("temp_chid".equals(salesIQChat?.chid, true) || "trigger_temp_chid".equals(salesIQChat?.chid, true)) {
                        if (StreamUtils.isNotNull(salesIQChat?.deptid)) {
                            ChatProvider.syncChat(salesIQChat)
                            confirmThenSend(salesIQChat, message, false)
                        }
                    }
                }
            }
            else {
                val bundle = arguments
                if (StreamUtils.isNotNull(bundle?.getString("question"))) {
                    // The question from the arguments is sent with the true flag only when the
                    // chat already has a chid.
                    if (salesIQChat != null && salesIQChat?.chid != null) {
                        val questionMessage = createQuestionMessage(salesIQChat, arguments!!.getString("question"), MessageType.Question)
                        confirmThenSend(salesIQChat, questionMessage, true)
                    }
                }
                else {
                    restoreQuestionText()
                }
            }
        }
        // remember the chat that is open now, or the temporary one when none exists yet
        if (StreamUtils.isNotNull(salesIQChat)) {
            ChatSession.setCurrentVisitorId(salesIQChat?.visitorId)
            ChatSession.setCurrentChatId(salesIQChat?.chid)
        }
        else {
            ChatSession.setCurrentChatId("temp_chid")
        }
    }

    companion object

    private inner class MainHandler() : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }
}
