package app.chat2

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import base.BaseFragment
import camera.CaptureState
import com.zoho.livechat.android.provider.ChatProvider
import common.StreamUtils
import config.AppPreferences
import config.TimeUtils
import app.conversations.ConversationsUtil
import dialogs.DialogUtil
import format.MessageFormatter
import holders.BottomViewHolder
import holders.ChatViewHolder
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.AttachmentListener
import listeners.ChatBannerListener
import listeners.DepartmentListener
import listeners.MessageActionListener
import listeners.MessageListener
import listeners.QueueListener
import app.chat.Message2
import app.state.Chat
import app.state.ChatAgent
import sdk.ChatConfig
import app.livechat.R
import utils.CommonUtil
import utils.FileUtil
import utils.ThemeUtil

class ChatFragment : BaseFragment(), MessageListener, View.OnClickListener, DepartmentListener, TextWatcher, ChatBannerListener,
    AttachmentListener, View.OnTouchListener, MessageActionListener, QueueListener {

    companion object {
        private var containerId: Int? = null
    }

    private var pendingTime: Long? = null
    private var salesIQChat: Chat? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private lateinit var bottomViewHolder: BottomViewHolder
    private var coroutineJob: Job? = null
    private val chatBroadcastReceiver: BroadcastReceiver
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    private var isAttached: Boolean = false
    private var actionBar: ActionBar? = null
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    override fun d1() {
        super.d1()
        // Cancelling the scope stops any running initChatView coroutine with the view.
        mainThreadCoroutineScope.cancel()
        AppPreferences.setChatOpened(false, "temp_chid")
    }

    override fun f1() {
        super.f1()
        ConversationsUtil.setListener(null)
        coroutineJob?.cancel()
        // The receiver is unregistered only while an activity is present to supply the context.
        if (Q() != null) LocalBroadcastManager.getInstance(Y1()).unregisterReceiver(chatBroadcastReceiver)
    }

    fun updateTitle() {
        // Statuses 3 and 4 skip this block and use the attender title below; every other status
        // picks the first matching title here.
        if (salesIQChat?.getStatus() != 3 && salesIQChat?.getStatus() != 4) {
            if (CommonUtil.isBotEnabled() && StreamUtils.isNotNull(salesIQChat) &&
                (salesIQChat?.getStatus() == 5 || salesIQChat?.getStatus() == 1)
            ) {
                // Temporary and trigger chat ids, or the stored proactive id when proactive chat
                // is on, get the proactive title while the bot is enabled.
                val isTemporaryChat =
                    salesIQChat?.getChid() == "temp_chid" || salesIQChat?.getChid() == "trigger_temp_chid"
                // The proactive id compare ignores case; an unset preference falls back to an
                // empty string.
                if (isTemporaryChat || (salesIQChat?.getChid().equals(
                        AppPreferences.getPreferences()?.getString("proactive_chid", ""), true
                    ) && CommonUtil.isProactiveChatEnabled())
                ) {
                    actionBar?.A(R.string.chat_title_proactive)
                    return
                }
            }
            // A chat in status 1 or 5 with a null or empty attender id, and not a temporary id, is
            // still waiting for an agent.
            if (StreamUtils.isNotNull(salesIQChat) &&
                (salesIQChat?.getStatus() == 1 || salesIQChat?.getStatus() == 5) &&
                (salesIQChat?.getAttenderId() == null ||
                        (StreamUtils.isNotNull(salesIQChat?.getAttenderId()) && salesIQChat?.getAttenderId()?.length == 0)) &&
                salesIQChat?.getChid() != "temp_chid" && salesIQChat?.getChid() != "trigger_temp_chid"
            ) {
                actionBar?.A(R.string.chat_title_waiting)
                return
            }
            if (StreamUtils.isNotNull(salesIQChat) && !salesIQChat?.getQuestion().isNullOrEmpty()) {
                val formatter = MessageFormatter.getInstance()
                val title = formatter.format(salesIQChat?.getQuestion()?.let { StreamUtils.toDisplayText(it) })
                actionBar?.B(title)
                return
            }
            if (StreamUtils.isNotNull(ChatConfig.ChatWindow.getTitle())) {
                actionBar?.B(ChatConfig.ChatWindow.getTitle())
                return
            }
            actionBar?.A(R.string.chat_title_default)
            return
        }
        // Chats in status 3 or 4 are titled with the attender's name, prefixed by the display id when present
        val attenderName: Spannable =
            MessageFormatter.getInstance().format(CommonUtil.unescapeHtml(salesIQChat?.getAttenderName()))
        // With a display id the title reads "#<id> | <name>"; the joined string drops any spans
        // the formatter set on the name.
        val title: CharSequence =
            if (StreamUtils.isNotNull(salesIQChat?.getDisplayId()) && !salesIQChat?.getDisplayId().isNullOrEmpty()) {
                "#" + salesIQChat?.getDisplayId() + " | " + attenderName
            } else {
                attenderName.toString()
            }
        actionBar?.B(title)
    }

    fun uploadCapturedImage() {
        try {
            if (CaptureState.isImageCaptured && StreamUtils.isNotNull(CaptureState.capturedFile)) {
                // The flag is cleared before copying, so a failed copy is logged and not retried
                // on the next call.
                CaptureState.isImageCaptured = false
                val name = CaptureState.capturedFile.name
                val file = FileUtil.copyFile(CaptureState.capturedFile, name)
                sendFile(null, file, "image/jpg", file.length(), name)
                // The captured file is cleared only after sendFile returns; an exception leaves it
                // set.
                CaptureState.capturedFile = null
            }
        } catch (e: Exception) {
            CommonUtil.log(e)
        }
    }

    override fun showMessageDetails(imageView: ImageView, message: Message2) {
        try {
            CommonUtil.hideKeyboard(chatViewHolder.getMessageInput())
            val chatDetailFragment = MediaPreviewFragment()
            val bundle = Bundle()
            bundle.putString("chat_id", salesIQChat?.getChid())
            bundle.putString("message_id", message.getMessageId())
            bundle.putLong("time", message.getTime())
            // Senders whose id starts with "$" are shown under the bot name instead of their own
            // display name.
            if (message.getSender()?.startsWith("$") == true && StreamUtils.isNotNull(X())) {
                X()?.resources?.getString(R.string.chat_bot_name)?.let { botName ->
                    bundle.putString("display_name", botName)
                }
            } else {
                val agent = MessageFormatter.getInstance().format(CommonUtil.unescapeHtml(message.getDisplayName()))
                bundle.putString("display_name", agent.toString())
            }
            message.getAttachment()?.getFileName()?.let { fileName ->
                bundle.putString("file_name", fileName)
            }
            chatDetailFragment.h2(bundle)
            // The preview is pushed on the back stack under its class name so back returns to the
            // chat.
            if (StreamUtils.isNotNull(Q())) {
                Q()?.u()?.m()?.p(true)
                    ?.c(R.id.fragment_container, chatDetailFragment, MediaPreviewFragment::class.java.name)
                    ?.g(MediaPreviewFragment::class.java.name)?.h()
            }
        } catch (e: Exception) {
            CommonUtil.log(e)
        }
    }

    override fun onDepartmentSelected(department: ChatAgent) {
        if (CommonUtil.isConsentRequired()) {
            showConsentDialog("") { _, _ ->
                sendTextMessage(department)
            }
        } else {
            sendTextMessage(department)
        }
    }

    override fun startWaitTimer() {
        // Sets the waiting text, stores the queue start in server time and persists it before the
        // delayed update.
        chatViewHolder.getStatusTextView().text = t0().getString(R.string.chat_waiting_message)
        salesIQChat?.setQueueStartTime(TimeUtils.getServerTime().toLong())
        ChatProvider.updateChat(salesIQChat)
        // A one-shot Timer fires after 2000 ms on a background thread, so the update is posted
        // back to the UI thread.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (StreamUtils.isNotNull(Q()) && StreamUtils.isNotNull(salesIQChat)) {
                    Q()?.runOnUiThread {
                        // Estimated wait is queue position times average wait; e.g. position 3
                        // with average 40 gives 120.
                        forwardLongIntUpdate(
                            salesIQChat!!.getQueueStartTime(),
                            CommonUtil.getInteger(
                                salesIQChat!!.getQueuePosition() * salesIQChat!!.getAverageWaitTime()
                            ).toInt()
                        )
                    }
                }
            }
        }, 2000L)
    }

    override fun hideChatBanner() {
        chatViewHolder.getChatBanner().visibility = View.GONE
    }

    fun initChatView() {
        mainThreadCoroutineScope.launch {
            // A null chat id throws inside the coroutine and the view is not loaded.
            if (chatId == null) {
                throw Exception("Chat id is empty")
            }
            // The chat is loaded off the main thread only when the name or chat object is missing;
            // otherwise the cached chat is reused.
            if (StreamUtils.isNull(chatName) || StreamUtils.isNull(salesIQChat)) {
                val initializedChat = withContext(Dispatchers.b()) {
                    initChatViewCoroutine(this@ChatFragment)
                }
                salesIQChat = initializedChat
                if (StreamUtils.isNotNull(salesIQChat)) {
                    conversationId = salesIQChat?.getConversationId()
                }
            }
            forwardSuspendLoad()
            resetChatInput()
        }
    }

    override fun handleMessageSend(
        message: String,
        respondedMessageType: Message2.MessageType?,
        senderId: String?,
        messageKey: String?
    ) {
        var respondedMessage: Message2.RespondedMessage? = null
        // A responded message is built if any one of type, sender or key is present, so partial
        // replies still carry a reference.
        if (StreamUtils.isNotNull(respondedMessageType) || StreamUtils.isNotNull(senderId) || StreamUtils.isNotNull(messageKey))
            respondedMessage = Message2.RespondedMessage(respondedMessageType, senderId, messageKey)
        if (StreamUtils.isNotNull(salesIQChat)) {
            if (StreamUtils.isNotNull(chatViewHolder.getMessageInput()))
                CommonUtil.hideKeyboard(chatViewHolder.getMessageInput())
            salesIQChat?.let {
                // Status 2 sends a card message; status 6 routes through the GDPR and consent
                // checks; any other status sends nothing.
                if (it.getStatus() == 2) {
                    sendCardMessage(message, respondedMessage)
                } else if (it.getStatus() == 6) {
                    // Without GDPR the message goes out at once and updateQueueStatus is not
                    // called, unlike the other two status 6 paths.
                    if (!CommonUtil.isGdprEnabled()) {
                        if (StreamUtils.isNotNull(respondedMessage)) {
                            sendQuestion(message, respondedMessage)
                        } else {
                            sendMessage2(message)
                        }
                    } else if (CommonUtil.isConsentRequired()) {
                        var alertDialog: AlertDialog? = null
                        val builder: AlertDialog.Builder? = Q()?.let { activity -> DialogUtil.createBuilder(activity) }
                        val msglayout = Q()?.layoutInflater?.inflate(R.layout.dialog_consent, null)
                        builder?.s(msglayout)
                        builder?.r(z0(R.string.livechat_gdpr_consent_title))
                        val msgtext: TextView? = msglayout?.findViewById(R.id.consent_text)
                        msgtext?.typeface = AppPreferences.getTypeface()
                        msgtext?.movementMethod = LinkMovementMethod.getInstance()
                        val part1 = z0(R.string.livechat_gdpr_chatconsent)
                        val part2 = z0(R.string.livechat_gdpr_learnmore)
                        val link = CommonUtil.getPrivacyPolicyUrl()
                        // With no privacy policy link the dialog shows only the consent sentence,
                        // without the "learn more" part.
                        if (TextUtils.isEmpty(link))
                            msgtext?.text = part1
                        else {
                            val string = "$part1 $part2"
                            val sstring = SpannableString(string)
                            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    CommonUtil.openUrl(link, this@ChatFragment)
                                    widget.invalidate()
                                }
                            }
                            // The clickable range starts at part1.length + 1 to skip the joining
                            // space, so only part2 opens the privacy link; e.g. part1 of 20 chars
                            // gives spans from 21 to the end.
                            sstring.setSpan(clickableSpan, part1.length + 1, sstring.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // INCLUSIVE_EXCLUSIVE lets the accent colour grow over text inserted
                            // at the span start, while the click span does not.
                            sstring.setSpan(
                                ForegroundColorSpan(ThemeUtil.getAccentColor(Q())),
                                part1.length + 1,
                                sstring.length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            msgtext?.text = sstring
                        }
                        // Accepting consent sends the message the same way as the no-consent
                        // branch, then refreshes queue status; declining only dismisses and the
                        // message is dropped.
                        builder?.o(R.string.livechat_gdpr_accept) { _, _ ->
                            if (StreamUtils.isNotNull(respondedMessage)) {
                                sendQuestion(message, respondedMessage)
                            } else {
                                sendMessage2(message)
                            }
                            updateQueueStatus()
                        }
                        builder?.j(R.string.livechat_gdpr_decline) { dialog, _ ->
                            dialog.dismiss()
                        }
                        alertDialog = builder?.a()
                        alertDialog?.let { dialog ->
                            dialog.setOnShowListener {
                                dialog.findViewById<TextView>(android.R.id.button1)?.setTextColor(ThemeUtil.getAccentColor(Q()))
                                dialog.findViewById<TextView>(android.R.id.button2)?.setTextColor(ThemeUtil.getAccentColor(Q()))
                            }
                        }
                        alertDialog?.show()
                    } else {
                        if (StreamUtils.isNotNull(respondedMessage)) {
                            sendQuestion(message, respondedMessage)
                        } else {
                            sendMessage2(message)
                        }
                        updateQueueStatus()
                    }
                }
            }
        }
    }

    override fun loadMoreMessages(message: Message2) {
        // More messages are loaded only when a remote chat id exists or the chat is closed (status
        // 7).
        if (!StreamUtils.isNotNull(salesIQChat?.getRemoteChatId()) && salesIQChat?.getStatus() != 7) {
            return
        }
        chatViewModel.loadMessages(
            salesIQChat?.getConversationId(),
            salesIQChat?.getRemoteChatId(),
            salesIQChat!!.getChid(),
            salesIQChat?.getLastMessageKey(),
            fromTime = message.getTime(),
            isClosed = salesIQChat?.getStatus() == 7,
            loadType = ChatViewModel.LoadType.LoadMore
        )
    }

    override fun onMessageItemClick(message: Message2, position: Int) {
        showMessageMenu(message)
    }

    override fun copyMessageText(message: Message2) {
        // Only text and question messages can be copied; other types return without a toast.
        if (message.getMessageType() != Message2.MessageType.Text && message.getMessageType() != Message2.MessageType.Question) {
            return
        }
        if (StreamUtils.isNotNull(Q())) {
            val clipboard = Q()?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(message.getContent(), message.getContent())
            clipboard.setPrimaryClip(clip)
        }
        // The toast shows even when there is no activity and nothing was copied.
        Toast.makeText(X(), R.string.chat_message_copied, Toast.LENGTH_SHORT).show()
    }

}
