package app.chat2

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import androidx.appcompat.app.AlertDialog
import app.chat.Message2
import app.chat.Message2.MessageStatus
import app.chat.Message2.MessageType
import app.chat3.ChatPrefs
import app.chat3.ColorUtils
import app.chat3.Settings
import app.chatview.ChatCountDownTimer
import app.chatview.ChatViewHolder
import app.common.StreamUtils
import app.dialog.ArticlesBaseFragment
import app.listeners.ChatActionListener
import app.listeners.ChatCallback
import app.listeners.ChatEventListener
import app.listeners.ChatUpdateListener
import app.listeners.ItemClickHandler
import app.listeners.ItemListener
import app.livechat.AttrIds
import app.livechat.SalesIQ
import app.livechat.StringIds
import app.state.Chat
import app.ui.DialogUtils
import app.util.AppPreferences
import app.util.TimeUtils

class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher,
    ItemClickHandler, ChatEventListener, View.OnTouchListener, ItemListener, ChatCallback, ChatUpdateListener,
    ChatActionListener {
    private val layoutId: Int
    private var salesIQChat: Chat? = null
    private var draftText = ""
    private var chatCloseTimer: ChatCountDownTimer? = null
    private var lastMessageTime: Long = 0
    private var pendingCount = 0
    private var actionBar: androidx.appcompat.app.a_2? = null
    private var isTyping = false
    private lateinit var chatViewHolder: ChatViewHolder

    private var mainThreadCoroutineScope: bb.h0_2? = null
    private val animationQueue: ha.h_2<Animation>
    private var consentPending: Boolean = false

    private fun startCountdown(time: Long, duration: Int) {
        val delta = Settings.getRemainingSeconds(time, duration)

        // Any earlier countdown is cancelled first so that two timers never tick into the same
        // listener.
        if (StreamUtils.isNotNull(chatCloseTimer)) {
            chatCloseTimer!!.cancel()
        }
        // A negative remaining time also starts the wait timer here, next to the countdown, which
        // still runs with no limit.
        if (delta < 0) {
            startWaitTimer()
        }
        // a negative remaining time lets the timer run without limit
        chatCloseTimer = ChatCountDownTimer(
            if (delta * 1000 < 0) Long.MAX_VALUE else delta * 1000,
            1000
        )
        chatCloseTimer?.setListener(this)
        chatCloseTimer?.start()
    }

    private fun sendMessage(chat: Chat?, message: Message2) {
        // Sending needs both chid and remoteChatId; without either the message is dropped without
        // notice.
        if (StreamUtils.isNotNull(chat?.chid) && StreamUtils.isNotNull(chat?.remoteChatId)) {
            getChatViewModel().sendChatMessage(
                chat!!.visitorId, chat.chid, chat.remoteChatId!!, message.messageId, message.content,
                message.messageType, message.attachment, message.meta, message.respondedMessage)
        }
    }

    private fun onDraftRetry(message: String, dialog: DialogInterface, which: Int) {
        val editText = chatViewHolder.msgEditText
        setInputText(editText, message)
        dialog.dismiss()
    }

    private fun onDraftDismissed(message: String, dialog: DialogInterface) {
        val editText = chatViewHolder.msgEditText
        setInputText(editText, message)
    }

    private fun tintDialogButtonsActivity(dialog: AlertDialog, dialog1: DialogInterface) {
        val negativeButton = dialog.e(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setTextColor(ColorUtils.getAccentColor(Q()))

        val positiveButton = dialog.e(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setTextColor(ColorUtils.getAccentColor(Q()))
    }

    private fun sendMessageText(enteredTextMessage: String) {
        // The flag only ever goes from false to true here and is never cleared in this method.
        if (!consentPending) { consentPending = true }
        // The draft is cleared before any branch runs, so an early return leaves no stale draft
        // behind.
        draftText = ""

        if (salesIQChat == null) {
            startNewChat(enteredTextMessage)
        } else if (2 == (salesIQChat?.status)) {
            if (Settings.shouldConfirmBeforeSending() && Settings.needsConfirmation(enteredTextMessage)) {
                val dialog: AlertDialog.Builder? = Q()?.let { DialogUtils.createBuilder(it) }
                dialog?.h(StringIds.confirm_message)
                dialog?.o(StringIds.confirm_positive) { _, _ ->
                    retryWithTrimmedText(
                        enteredTextMessage
                    )
                }
                dialog?.j(
                    StringIds.confirm_negative) { _, _ ->
                    retryWithText(
                        enteredTextMessage
                    )
                }
                val dialog1: AlertDialog? = dialog?.a()
                if (dialog1 != null) {
                    // Button colours are set in the show listener because the dialog's buttons are
                    // read only once it is showing.
                    dialog1.setOnShowListener { tintDialogButtonsActivity(dialog1, it) }
                    dialog1.show()
                }
            } else sendTextMessage2(enteredTextMessage)
            // Every handled status returns before the queue and view updates at the end, so those
            // two calls are reached only when none of the branches applies.
            return
        } else if (7 == (salesIQChat?.status)) {
            chatViewHolder.msgEditText.setText("")
            startConversation(enteredTextMessage)
        } else if (6 == (salesIQChat?.status)) {
            chatViewHolder.msgEditText.setText("")
            sendMessage2(enteredTextMessage)
        } else if (4 == (salesIQChat?.status) || 3 == (salesIQChat?.status)) {
            actionBar?.A(
                StringIds.reopen_title)
            salesIQChat?.setAttenderId("")
            salesIQChat?.setAttenderName("")
            salesIQChat?.setAttenderEmail("")
            salesIQChat?.setAttenderImage("")
            salesIQChat?.setDepartmentName("")
            chatViewHolder.msgEditText.setText("")
            val sessionId = reopenChat(enteredTextMessage)
            // The session id from reopenChat is stored on the chat and also passed as a string
            // with the question answer below.
            salesIQChat?.setSessionId(sessionId)
            salesIQChat?.setStatus(1)
            com.zoho.livechat.android.provider.a_2.t(salesIQChat)
            val broadcastIntent = Intent("receivelivechat")
            broadcastIntent.putExtra("message", "refreshchat")
            broadcastIntent.putExtra("chid", salesIQChat?.chid)
            val application = SalesIQ.getApplicationManager()?.y()
            if (application != null) {
                h0.a_2.b(application).d(broadcastIntent)
            }

            val chatId = salesIQChat?.chid
            chatId?.let {
                // Feedback messages are removed so the reopened chat no longer shows them.
                getChatViewModel().removeMessagesByType(it, MessageType.Feedback)
                sendQuestionAnswer(it, enteredTextMessage, sessionId.toString())
            }
            return
        } else if (1 == (salesIQChat?.status) || 5 == (salesIQChat?.status)) {
            // With deferred chat enabled, statuses 1 and 5 hand the text to sendDeferredMessage
            // and skip building the message here.
            if (Settings.isDeferredChatEnabled()) {
                sendDeferredMessage(enteredTextMessage, true)
                return
            }
            salesIQChat?.setAttenderId("")
            salesIQChat?.setQuestion(enteredTextMessage)
            com.zoho.livechat.android.provider.a_2.t(salesIQChat)

            chatViewHolder.msgEditText.setText("")
            // One timestamp is used for every time field of the message, so they all match.
            val messageTime = TimeUtils.currentTime()
            val message = Message2.create(
                salesIQChat!!.visitorId, salesIQChat?.remoteChatId, salesIQChat!!.chid,
                MessageType.Text,
                MessageStatus.Sending,
                messageTime,
                Settings.getString(messageTime), enteredTextMessage, messageTime, messageTime, Settings.getSenderName(), Settings.getSenderInfo()
            )

            // A placeholder chid ("temp_chid" or "trigger_temp_chid", case ignored) goes through
            // confirmThenSend; any other chid is sent directly.
            if (salesIQChat?.chid.equals("temp_chid", true) ||
                salesIQChat?.chid.equals("trigger_temp_chid", true))  {
                confirmThenSend(salesIQChat, message, true)
            } else sendMessage(salesIQChat, message)
            return
        } else return
        updateQueueStatus()
        updateViewState()
    }


    private fun tintDialogButtonsContext(dialog: AlertDialog,
        dialog1: DialogInterface) {
        val negativeButton = dialog.e(DialogInterface.BUTTON_NEGATIVE)
        val context = X()
        negativeButton.setTextColor(
            ColorUtils.resolveColor(context, AttrIds.dialog_button_color)
        )

        val positiveButton = dialog.e(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setTextColor(ColorUtils.resolveColor(X(), AttrIds.dialog_button_color))
    }

    private fun retryWithText(enteredTextMessage: String) {
        val editText = chatViewHolder.msgEditText
        editText.setText("")
        sendCardMessage(enteredTextMessage)
    }

    private fun retryWithTrimmedText(enteredTextMessage: String) {
        val editText = chatViewHolder.msgEditText
        editText.setText("")
        sendCardMessage(Settings.sanitizeMessage(enteredTextMessage))
    }

    private fun updateSendButton() {
        // When the feature is off the send button is collapsed to zero width and made unclickable
        // rather than hidden.
        if (isFeatureEnabled()) {
            chatViewHolder.sendButtonContainer.layoutParams.width = AppPreferences.dpToPx(50.0f)
            val sendEnabled = isSendEnabled()
            if (sendEnabled) {
                chatViewHolder.sendButtonContainer.setOnClickListener(this)
                Settings.applySelectableBackground(chatViewHolder.sendButtonContainer)
                chatViewHolder.sendButtonIcon.alpha = 1.0f
            } else {
                chatViewHolder.sendButtonContainer.setOnClickListener(null)
                chatViewHolder.sendButtonContainer.isClickable = false
                chatViewHolder.sendButtonContainer.setBackgroundResource(0)
                // A disabled send icon is drawn at 0.38 alpha, an enabled one at full alpha.
                chatViewHolder.sendButtonIcon.alpha = 0.38f
            }
            // The icon tint is resolved from the context, so it is skipped when X() returns null.
            if (StreamUtils.isNotNull(X())) {
                val color = if (sendEnabled) AttrIds.send_icon_color else AttrIds.send_icon_disabled_color
                chatViewHolder.sendButtonIcon.drawable.setColorFilter(
                    ColorUtils.resolveColor(
                        this.X(),
                        color
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        } else {
            chatViewHolder.sendButtonContainer.layoutParams.width = AppPreferences.dpToPx(0.0f)
            chatViewHolder.sendButtonContainer.setOnClickListener(null)
            chatViewHolder.sendButtonContainer.isClickable = false
            chatViewHolder.sendButtonContainer.setBackgroundResource(0)
        }
    }

    private fun saveGdprConsent() {
        // The consent flag is written with apply(), so it is saved asynchronously.
        AppPreferences.getPreferences()?.edit()?.apply {
            this.putBoolean("chat_gdpr_consent", true)
            this.apply()
        }
        salesIQChat?.let { com.zoho.livechat.android.provider.a_2.t(it) }
    }

    private fun isSendEnabled(): Boolean {
        var enabled = false
        if (AppPreferences.canSendMessages()) {
            // With replies disabled, a chat must exist and must not be in status 3, 4, 6 or 7 to
            // allow sending; with replies enabled, every status passes this check.
            var chatAllowed = if (!ChatPrefs.isReplyEnabled()) {
                StreamUtils.isNotNull(salesIQChat) &&
                        7 != salesIQChat?.status &&
                        6 != salesIQChat?.status &&
                        3 != salesIQChat?.status &&
                        4 != salesIQChat?.status
            } else true

            if (chatAllowed) {
                chatAllowed = !isAwaitingAgent()
            }
            if (chatAllowed) {
                // Deferred chat without a remote chat id, or a chat still on the "temp_chid"
                // placeholder, blocks sending.
                if (StreamUtils.isEmpty(salesIQChat?.remoteChatId) && Settings.isDeferredChatEnabled()) {
                    chatAllowed = false
                } else if (StreamUtils.isNotNull(salesIQChat)) {
                    if ("temp_chid".equals(salesIQChat?.chid, true)) {
                        chatAllowed = false
                    }
                }
                // no sending while the last message is a typing indicator
                if (StreamUtils.isNotNull(salesIQChat)) {
                    val value = getChatViewModel().messagesState.value
                    if (value != null) {
                        val last: Message2? = ia.n_2.z(value)
                        if (last != null && last.isTyping == true) {
                            // Returns false, since enabled is still false at this point.
                            return enabled
                        }
                    }
                }
            }
            enabled = chatAllowed
        }
        return enabled
    }

    private fun canSend(): Boolean {
        return isSendEnabled()
    }

    /**
     * Runs on the main looper, so refreshMessages is called on the UI thread whatever the message
     * holds.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    companion object
}
