package app.chat2

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextWatcher
import android.view.View
import androidx.core.app.ActivityCompat
import app.dialog.ArticlesBaseFragment
import config.AppPreferences
import config.TimeUtils
import app.pex.PexManager
import dialogs.DepartmentPickerDialog
import helpers.isNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import listeners.ChatActionListener
import listeners.ChatCallback
import listeners.ChatEventListener
import listeners.DepartmentListener
import listeners.ItemListener
import listeners.MessageListener
import messages.Message2
import app.state.Chat
import app.livechat.StringIds
import utils.ChatState
import app.chat3.DepartmentUtils
import utils.PermissionUtils
import utils.Settings
import views.AttachmentView
import views.BottomViewHolder
import views.ChatViewHolder
import views.QueueTimer
import java.net.HttpURLConnection
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher, ChatCallback, ChatEventListener,
    View.OnTouchListener, ItemListener, MessageListener, ChatActionListener, DepartmentListener {
    private var salesIQChat: Chat? = null
    private var attachmentView: AttachmentView? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private var actionBar: androidx.appcompat.app.a_2? = null
    private var chatAdapter: ChatAdapter? = null
    private var conversationId: String? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    private var bottomViewHolder: BottomViewHolder? = null
    private var isRefreshing = false
    private var draftText = ""
    private var draftKey: String? = null
    private var chatId: String? = null
    private var pendingCount = 0
    private var lastMessageTime = 0L
    private var chatCloseTimer: QueueTimer? = null

    companion object

    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    private fun updateQueueStatus() {
        if (salesIQChat.isNotNull() && salesIQChat?.isQueued == true) {
            chatViewHolder.queueLayout.visibility = View.VISIBLE
            // The "00" pattern pads to at least two digits, so position 5 shows "05" while 123
            // still shows "123".
            val decimalFormat: NumberFormat = DecimalFormat("00")
            chatViewHolder.queueTimerView.text = decimalFormat.format(Settings.getLong(salesIQChat?.queuePosition))
            // The countdown runs only when start time, end time and position are all positive.
            // Otherwise the queue layout is hidden and any running timer is cancelled, so a stale
            // countdown cannot keep ticking.
            if (salesIQChat!!.queueStartTime > 0L && salesIQChat!!.queueEndTime > 0L && salesIQChat!!.queuePosition > 0) {
                // The countdown length is the queue position times queueEndTime, so position 3
                // with 60 gives 180. The product is computed as a Long before Settings.getInteger
                // narrows it.
                startCountdown(salesIQChat!!.queueStartTime, Settings.getInteger(salesIQChat!!.queuePosition.toLong() * salesIQChat!!.queueEndTime))
            } else {
                chatViewHolder.queueLayout.visibility = View.GONE
                if (chatCloseTimer.isNotNull()) {
                    chatCloseTimer?.cancel()
                }
            }
        } else {
            // With no chat, or a chat that is not queued, the queue UI is hidden and its timer
            // stopped.
            chatViewHolder.queueLayout.visibility = View.GONE
            if (chatCloseTimer.isNotNull()) {
                chatCloseTimer?.cancel()
            }
        }

        // The options menu is rebuilt after every queue update so its items match the new state.
        if (activity.isNotNull()) {
            activity?.invalidateOptionsMenu()
        }
    }

    private fun resetQueueState() {
        // The counters and input are cleared together so a new queue cycle starts from zero.
        lastMessageTime = 0L
        pendingCount = 0
        chatViewHolder.messageInput.setText("")
    }

    private fun showDepartmentPicker(view: View?) {
        // Changing department is offered only while the connection is up.
        if (PexManager.getState() == PexManager.ConnectionState.CONNECTED) {
            val departmentPickerDialog = DepartmentPickerDialog(salesIQChat?.departmentId, salesIQChat?.departmentName, salesIQChat?.chid) { _, code ->
                mainThreadCoroutineScope.launch {
                    // Shows the hand-off banner again when the request did not go through
                    if (code != HttpURLConnection.HTTP_OK) {
                        chatViewHolder.banner.visibility = View.VISIBLE
                    }
                }
            }
            departmentPickerDialog.show()
            // The banner is hidden while the picker is open. The callback shows it again on the
            // main scope, because it touches views, whenever the response is not HTTP 200.
            chatViewHolder.banner.visibility = View.GONE
        }
    }

    private fun updateReopenOption(list: List<Message2>) {
        // The flag is cleared on every call, so the banner shows only when the latest message list
        // still qualifies.
        isRefreshing = false
        if (salesIQChat?.status == 2 && salesIQChat?.isBotChat == true) {
            val message: Message2? = ia.n_2.z(list)
            // Only a bot message that allows handing off to an operator shows the banner
            if (message != null && message.respondedMessage == null && message.isBot &&
                message.meta.isNotNull() && message.meta?.canHandOff == true
            ) {
                isRefreshing = true
                message.meta?.inputCard()
            }
        }

        if (!AppPreferences.isSendEnabled()) {
            // The close layout is shown whenever sending is disabled.
            chatViewHolder.closeLayout.visibility = View.VISIBLE
        } else {
            chatViewHolder.closeLayout.visibility = View.GONE
        }

        // The banner needs both a hand-off-capable bot message and sending enabled.
        if (isRefreshing && AppPreferences.isSendEnabled()) {
            chatViewHolder.banner.visibility = View.VISIBLE
            if (!draftKey.isNullOrEmpty()) {
                chatViewHolder.bannerTitle.text = draftKey
            }
            if (!chatId.isNullOrEmpty()) {
                chatViewHolder.bannerSubtitle.text = chatId
            }
            chatViewHolder.bannerLayout.setOnClickListener { view -> showDepartmentPicker(view) }
        } else {
            chatViewHolder.banner.visibility = View.GONE
        }
    }

    private fun resetChatViewState() {
        updateSendButton(false)
        chatViewHolder.contentView.x = 0f
        chatViewHolder.contentView.alpha = 1f
        chatViewHolder.loadingView.visibility = View.GONE
        chatViewHolder.bottomContainer.visibility = View.VISIBLE
        // A zero duration restores the rating view's scale at once instead of animating it.
        chatViewHolder.ratingView.animate().scaleX(1f).setDuration(0L).start()
        chatViewHolder.ratingView.animate().scaleY(1f).setDuration(0L).start()
    }

    private fun reopenChat(str: String): Long {
        // Server time is used so the reopen message orders consistently with server-stamped
        // messages, and it is returned to the caller.
        val reopenMessageTime = TimeUtils.getServerTime()
        val message2 = MessageBuilder.buildMessage(salesIQChat, str, reopenMessageTime, Settings.getVisitorName(), Settings.getVisitorId(), null, Message2.MessageType.ReopenQuestion, Message2.MessageStatus.Sending)
        if (message2 != null) {
            getChatViewModel().syncState(message2)
        }
        return reopenMessageTime
    }

    private fun resetAndLoadChat(chat: Chat) {
        saveGdprConsent()
        showProactiveQuestion(chat)
    }

    private fun updateLocale() {
        // Any failure while switching the locale is logged and not rethrown, so the current
        // language stays in place.
        runCatching {
            val mLanguage: String? = Settings.getLanguage()
            if (mLanguage != null && mLanguage.trim().isNotEmpty()) {
                val locale: Locale
                if (mLanguage.equals("zh_TW", ignoreCase = true) || mLanguage.equals("zh_tw", ignoreCase = true)) {
                    // Locale("zh_TW") would take the whole string as a language, so the language
                    // and region are split into "zh" and "TW".
                    locale = Locale("zh", "TW")
                } else if (mLanguage.equals("id", ignoreCase = true)) {
                    // Java's Locale uses the legacy code "in" for Indonesian, so "id" is mapped to
                    // it.
                    locale = Locale("in")
                } else {
                    locale = Locale(mLanguage)
                }

                // Both the JVM default locale and the resource configuration are set, so
                // formatting and getString follow the chosen language.
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                resources.updateConfiguration(config, null)
            }
        }.exceptionOrNull()?.let { throwable ->
            Settings.log(throwable)
        }
    }

    private fun startNewChat(str: String) {
        // A random UUID is the client-side conversation id. "temp_chid" holds the place of the
        // chat id until a real one is known.
        val newConversationId = UUID.randomUUID().toString()
        conversationId = newConversationId
        getChatViewModel().updateChatId(newConversationId, "temp_chid")
        val currentTimeMillis = TimeUtils.getServerTime()
        val chat = Chat(newConversationId, "temp_chid", null, currentTimeMillis, 1)
        chat.setQuestion(str)
        val chatHeaderDTO = ChatState.getChatHeader()
        val leadHeaderDTO = ChatState.getLeadHeader()
        var agentName: String? = null

        // A missing or blank header name falls back to the default agent name
        if (chatHeaderDTO.isNotNull()) {
            agentName = chatHeaderDTO.name
            if (agentName == null || agentName.trim().isEmpty()) agentName = getString(StringIds.default_agent_name)
        } else if (leadHeaderDTO.isNotNull()) {
            agentName = leadHeaderDTO.name
            if (agentName == null || agentName.trim().isEmpty()) agentName = getString(StringIds.default_agent_name)
        }

        chat.setTime(TimeUtils.getServerTime())
        com.zoho.livechat.android.provider.a_2.t(chat)
        // If nothing is stored under "temp_chid", the chat stored under "trigger_temp_chid" is
        // used instead.
        salesIQChat = Settings.getChat("temp_chid")
        if (salesIQChat == null) {
            salesIQChat = Settings.getChat("trigger_temp_chid")
        }
        val message = Message2.create(chat.conversationId, chat.departmentId, chat.chid, Message2.MessageType.Question, Message2.MessageStatus.Sending, chat.time, Settings.getString(chat.time), str, chat.time, chat.time, Settings.getVisitorName(), Settings.getVisitorId())
        // With no assigned agent and neither header valid, the question is marked Sent locally and
        // sent directly. Otherwise it stays Sending and goes through confirmThenSend.
        if (!ChatState.hasAssignedAgent() && !Settings.isValidChatHeader(chatHeaderDTO) && !Settings.isValidLeadHeader(leadHeaderDTO)) {
            getChatViewModel().operatorMessagesState(message.copy(status = Message2.MessageStatus.Sent))
            sendChatMessage(false)
        } else {
            getChatViewModel().syncState(message)
            ChatState.setChatPending(false)
            // The first department is used. An empty list throws here.
            val departmentDTO = DepartmentUtils.getDepartments(false, null)[0]
            chat.setDepartmentId(departmentDTO.id)
            chat.setDepartmentName(departmentDTO.name)
            if (ChatState.hasAssignedAgent()) {
                // The resolved agent name is applied only when an agent is already assigned.
                chat.setAgentName(agentName)
            }
            chat.setTime(TimeUtils.getServerTime())
            com.zoho.livechat.android.provider.a_2.t(chat)
            salesIQChat = Settings.getChat("temp_chid")
            val chatViewModel = getChatViewModel()
            confirmThenSend(chat, chatViewModel.getMessage(chat.chid), false)
        }
    }

    private fun sendTypedMessage() {
        // The draft is stored only for an existing chat that is not in status 4 and not closed.
        // Blank input is ignored.
        if (salesIQChat.isNotNull() && salesIQChat?.status != 4 && !Settings.isChatClosed()) {
            val messageEdit = chatViewHolder.messageEdit.text.toString()
            if (messageEdit.trim().isNotEmpty()) {
                salesIQChat?.setMessage(messageEdit)
                com.zoho.livechat.android.provider.a_2.t(salesIQChat)
            }
        }
    }

    private fun requestCameraPermission() {
        // Without an attached activity no dialog or request can be shown.
        if (activity == null) return

        // The rationale dialog uses code 301 and the direct request uses 302, so results from the
        // two paths can be told apart.
        if (PermissionUtils.shouldShowRationale("android.permission.CAMERA")) {
            val context: Context? = activity
            PermissionUtils.showPermissionDialog(activity, 301, context?.getString(StringIds.camera_permission_message))
                .setOnDismissListener { dialog ->
                    onDismissDialog(dialog)
                }
        } else {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf("android.permission.CAMERA"), 302)
        }
    }
}
