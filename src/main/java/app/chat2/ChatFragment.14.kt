package app.chat2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import base.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import common.StreamUtilsHolder
import core.AppPreferences
import core.TimeUtils
import dialog.DialogUtils
import flags.SessionFlags
import holder.ChatViewHolder
import listeners.ChatActionListener
import listeners.ChatInputListener
import listeners.DepartmentSelectionListener
import listeners.MessageClickListener
import listeners.MessageSendListener
import listeners.QueueTimerListener
import app.livechat.AttrIds
import app.livechat.IdRes
import app.livechat.LayoutRes
import app.livechat.SalesIQ
import app.livechat.StringIds
import app.chat.Message2
import app.state.Chat
import app.state.ChatAgent
import request.CancelChatRequest
import request.EndChatRequest
import app.pex.MessageSender
import utils.ChatBinding
import app.chat3.ChatSession
import app.chat3.ColorUtils
import utils.FormSettings
import java.text.DecimalFormat

class ChatFragment : BaseFragment(),
    View.OnClickListener,
    TextWatcher,
    ChatActionListener,
    MessageClickListener,
    View.OnTouchListener,
    DepartmentSelectionListener,
    QueueTimerListener,
    MessageSendListener,
    ChatInputListener {

    lateinit var chatViewModel: ChatViewModel
    private var audioRecorder: ChatBinding? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private var salesIQChat: Chat? = null
    private var actionBar: androidx.appcompat.app.a_2? = null
    private var lastMessageTime: Long = 0
    private var queuePosition = 0
    private var conversationId: String? = null

    companion object

    private fun showMessageMenu(message: Message2) {
        val bottomSheetDialog = activity?.let { BottomSheetDialog(it) }
        val inflate = activity?.layoutInflater?.inflate(LayoutRes.messageOptionsSheet, null)
        val llResend = inflate?.findViewById<LinearLayout>(IdRes.resendOption)
        val llCopy = inflate?.findViewById<LinearLayout>(IdRes.copyOption)
        val llDelete = inflate?.findViewById<LinearLayout>(IdRes.deleteOption)
        val ivResend = inflate?.findViewById<ImageView>(IdRes.resendIcon)
        val ivCopy = inflate?.findViewById<ImageView>(IdRes.copyIcon)
        val ivDelete = inflate?.findViewById<ImageView>(IdRes.deleteIcon)
        if (StreamUtilsHolder.isPresent(context)) {
            val theme = ColorUtils.getTheme(context)
            // Option icons are tinted only under the dark theme. The delete icon is always red.
            if (theme != null && theme.equals("DARK", ignoreCase = true)) {
                ivResend?.let { it.setColorFilter(ColorUtils.getColor(it.context, AttrIds.optionIconColor)) }
                ivCopy?.let { it.setColorFilter(ColorUtils.getColor(it.context, AttrIds.optionIconColor)) }
            }
        }
        ivDelete?.setColorFilter(Color.RED)
        inflate?.findViewById<TextView>(IdRes.resendLabel)?.setTypeface(AppPreferences.getTypeface())
        inflate?.findViewById<TextView>(IdRes.copyLabel)?.setTypeface(AppPreferences.getTypeface())
        val textView3 = inflate?.findViewById<TextView>(IdRes.deleteLabel)
        textView3?.setTypeface(AppPreferences.getTypeface())
        val status = salesIQChat?.status
        // Resend is hidden for chats with status 3 or 4. Its listener is still set below but
        // cannot be reached while hidden.
        if (StreamUtilsHolder.isPresent(salesIQChat) && (status == 4 || status == 3)) {
            llResend?.visibility = View.GONE
        }
        // Only question and text messages can be copied. For other types the resend option runs
        // the failed-message retry.
        if (message.messageType == Message2.MessageType.Question || message.messageType == Message2.MessageType.Text) {
            llCopy?.visibility = View.VISIBLE
            if (llResend != null) {
                llResend.setOnClickListener { view ->
                    resendMessage(this@ChatFragment, message, bottomSheetDialog, llResend, view)
                }
            }
            llCopy?.setOnClickListener { view ->
                copyMessageText(this@ChatFragment, message, bottomSheetDialog, view)
            }
        } else {
            llCopy?.visibility = View.GONE
            if (llResend != null) {
                llResend.setOnClickListener { view ->
                    retryFailedMessage(message, this@ChatFragment, llResend, bottomSheetDialog, view)
                }
            }
        }
        llDelete?.setOnClickListener { view ->
            onMessageAction(this@ChatFragment, message, bottomSheetDialog, view)
        }
        // The inflated view and the dialog both depend on the activity; with no activity nothing
        // is shown.
        if (inflate != null) {
            bottomSheetDialog?.setContentView(inflate)
        }
        bottomSheetDialog?.show()
    }

    private fun onEndChatConfirmed(fragment: ChatFragment, dialog: DialogInterface, which: Int) {
        if (AppPreferences.isNetworkAvailable()) {
            if (StreamUtilsHolder.isPresent(fragment.salesIQChat)) {
                if (SessionFlags.enabled) {
                    SalesIQ.getApplicationManager()?.notifyChatEnded()
                }
                // A chat with status 2 is cancelled, any other one is ended
                if (fragment.salesIQChat?.status == 2) {
                    CancelChatRequest().send(fragment.salesIQChat?.referenceId)
                } else {
                    EndChatRequest(fragment.salesIQChat?.referenceId, false).send()
                }
            }
            if (StreamUtilsHolder.isPresent(fragment.activity)) {
                fragment.activity?.invalidateOptionsMenu()
            }
            dialog.dismiss()
        } else {
            Toast
                .makeText(
                    SalesIQ.getApplicationManager()?.currentActivity(),
                    StringIds.noInternetConnection,
                    Toast.LENGTH_SHORT
                )
                .show()
        }
    }

    private fun resendMessage(
        fragment: ChatFragment,
        message: Message2,
        sheet: BottomSheetDialog?,
        layout: LinearLayout,
        view: View
    ) {
        // The message is marked Sending before the branch is chosen. Some branches below mark it
        // Sent straight away and then start a fresh chat send instead.
        if (AppPreferences.isNetworkAvailable()) {
            fragment.salesIQChat?.chatId?.let {
                fragment.chatViewModel.updateMessageStatus(it, message.messageId, Message2.MessageStatus.Sending)
            }
            val form = FormSettings.getForm()
            // Chats with status 2, 3 or 4 resend directly, skipping every form check below.
            if (fragment.salesIQChat?.status == 2 ||
                fragment.salesIQChat?.status == 3 ||
                fragment.salesIQChat?.status == 4
            ) {
                fragment.sendMessage(fragment.salesIQChat, message)
            } else if (form != null && !"conversation".equals(form.type, ignoreCase = true)) {
                if (FormSettings.getForm() != null && !ChatSession.shouldShowForm(FormSettings.getForm())) {
                    fragment.salesIQChat?.chatId?.let {
                        fragment.chatViewModel.updateMessageStatus(it, message.messageId, Message2.MessageStatus.Sent)
                    }
                    // The flag is true only when the current chat is the trigger placeholder,
                    // compared without case.
                    fragment.sendChatMessage("trigger_temp_chid".equals(fragment.salesIQChat?.chatId, ignoreCase = true))
                } else {
                    val chat = fragment.salesIQChat
                    // For a non-question message the chat's question message is resent instead.
                    // This can be null when the chat has no id or no question.
                    val target = if (message.messageType != Message2.MessageType.Question) {
                        fragment.salesIQChat?.chatId?.let { fragment.chatViewModel.getQuestionMessage(it) }
                    } else {
                        message
                    }
                    fragment.confirmThenSend(chat, target, false)
                }
            } else if (FormSettings.getConversationForm() != null) {
                // With an ongoing conversation the same content and message id go out again, so
                // the existing entry is updated and no duplicate is created.
                if (ChatSession.hasOngoingConversation(FormSettings.getConversationForm())) {
                    val sender = MessageSender(
                        fragment.salesIQChat,
                        ChatSession.getSessionId(),
                        message.content,
                        message.messageId
                    )
                    sender.setCallback(fragment)
                    sender.start()
                } else {
                    fragment.salesIQChat?.chatId?.let {
                        fragment.chatViewModel.updateMessageStatus(it, message.messageId, Message2.MessageStatus.Sent)
                    }
                    fragment.sendChatMessage("trigger_temp_chid".equals(fragment.salesIQChat?.chatId, ignoreCase = true))
                }
            } else {
                val chat = fragment.salesIQChat
                val target = if (message.messageType != Message2.MessageType.Question) {
                    fragment.salesIQChat?.chatId?.let { fragment.chatViewModel.getQuestionMessage(it) }
                } else {
                    message
                }
                fragment.confirmThenSend(chat, target, false)
            }
            sheet?.dismiss()
        } else {
            Toast
                .makeText(
                    layout.context,
                    StringIds.noInternetConnection,
                    Toast.LENGTH_SHORT
                )
                .show()
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onTranscriptEmailEntered(input: EditText, fragment: ChatFragment, dialog: DialogInterface, which: Int) {
        ChatSession.hideKeyboard(input)
        val email = input.text.toString()
        // The address is validated after trimming, but the untrimmed text is shown in the
        // confirmation and passed on.
        if (email.trim().toString().isNotEmpty() &&
            Patterns.EMAIL_ADDRESS.matcher(email.trim().toString()).find()
        ) {
            val builder = fragment.activity?.let { DialogUtils.createBuilder(it) }
            builder?.i(fragment.getString(StringIds.transcriptEmailConfirm, email))
            builder?.o(StringIds.transcriptEmailPositive) { dialogInterface, button ->
                requestChatForEmail(email, fragment, dialogInterface, button)
            }
            builder?.j(StringIds.transcriptEmailNegative) { dialogInterface, button ->
                onConfirmExit(fragment, dialogInterface, button)
            }
            val alertDialog = builder?.a()
            if (alertDialog != null) {
                alertDialog.setOnShowListener { dialogInterface ->
                    applyDialogButtonColors(alertDialog, fragment, dialogInterface)
                }
            }
            alertDialog?.setOnDismissListener { dialogInterface -> onDialogNoOp(dialogInterface) }
            alertDialog?.show()
        } else {
            Toast
                .makeText(
                    fragment.context,
                    StringIds.invalidEmail,
                    Toast.LENGTH_SHORT
                )
                .show()
        }
    }

    private fun copyMessageText(fragment: ChatFragment, message: Message2, sheet: BottomSheetDialog?, view: View) {
        if (StreamUtilsHolder.isPresent(fragment.activity)) {
            // The cast runs even if the service lookup returned null. The "copied" toast shows
            // even when no activity was present and nothing was copied.
            val systemService = fragment.activity?.getSystemService("clipboard")
            (systemService as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText(message.content, message.content)
            )
        }
        Toast
            .makeText(
                fragment.context,
                StringIds.messageCopied,
                Toast.LENGTH_SHORT
            )
            .show()
        sheet?.dismiss()
    }

    override fun restoreMessage(chatId: String, messageId: String) {
        // The confirm dialog appears only when the retry reports success; failure is silent here.
        chatViewModel.retrySendingMessage(chatId, messageId) { success ->
            if (success) {
                showConfirmDialog()
            }
        }
    }

    override fun transferToDepartment(department: ChatAgent, chatId: String) {
        if (AppPreferences.isNetworkAvailable()) {
            // Falls back to the temporary chat ids when no chat exists under the given id yet; the
            // department name is then sent as an ordinary message with a new id.
            salesIQChat = ChatSession.getChat(chatId)
                ?: ChatSession.getChat("temp_chid")
                ?: ChatSession.getChat("trigger_temp_chid")
            val sender = MessageSender(
                salesIQChat,
                ChatSession.getSessionId(),
                department.name,
                StreamUtilsHolder.generateId()
            )
            sender.setCallback(this)
            sender.start()
            // The queue status is refreshed right after the send starts, without waiting for the
            // callback.
            updateQueueStatus()
        } else {
            Toast
                .makeText(
                    context,
                    StringIds.noInternetConnection,
                    Toast.LENGTH_SHORT
                )
                .show()
        }
    }

    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        /**
         * Every message posted to this handler refreshes the list on the main thread, whatever its
         * contents.
         */
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    override fun updateWaitTimer(elapsed: Long) {
        val df = DecimalFormat("00")
        val timer = StringBuilder()
        // Elapsed is in milliseconds. For 3,725,000 ms this gives hr=1, min=2, s=5, and the text
        // becomes "01:02 hours": seconds are dropped whenever hours are non-zero.
        val hr = elapsed / 3600000
        val min = elapsed / 60000 % 60
        val s = elapsed / 1000 % 60
        if (hr != 0L) timer.append(df.format(hr))
        if (min != 0L) {
            if (hr != 0L) timer.append(":")
            timer.append(df.format(min))
        }
        // Seconds are shown only below one hour. 125,000 ms gives "02:05 minutes", and 5,000 ms
        // gives "05 seconds".
        if (s != 0L && hr == 0L) {
            if (min != 0L) timer.append(":")
            timer.append(df.format(s))
        }
        val context = SalesIQ.getApplicationManager()?.baseContext()?.applicationContext
        // The unit word follows the largest non-zero part. At zero elapsed the timer stays empty
        // and the status text is left unchanged.
        if (hr != 0L) {
            timer.append(" ").append(context?.getString(StringIds.hours))
        } else if (min != 0L) {
            timer.append(" ").append(context?.getString(StringIds.minutes))
        } else if (s != 0L) {
            timer.append(" ").append(context?.getString(StringIds.seconds))
        }
        val spannableBuilder = SpannableStringBuilder()
        // An empty timer would match at index 0 in the message, so spans and text are only set
        // when something was formatted.
        if (timer.isNotEmpty()) {
            val waitMsg = chatViewHolder.containerView.context.resources.getString(
                StringIds.queueWaitTime,
                timer.toString()
            )
            spannableBuilder.append(waitMsg)
            val timerLen = timer.length
            // The span is placed where the timer text first occurs in the formatted wait message,
            // so it stays correct wherever the string resource puts the placeholder.
            val from = spannableBuilder.toString().indexOf(timer.toString())
            spannableBuilder.setSpan(
                StyleSpan(Typeface.BOLD),
                from,
                from + timer.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // This colour span assumes the timer ends the wait message; if the string resource
            // puts text after the placeholder, the colour lands on the wrong characters while the
            // bold span above stays right.
            spannableBuilder.setSpan(
                ForegroundColorSpan(
                    ColorUtils.getColor(
                        chatViewHolder.containerView.context,
                        AttrIds.queueTimerColor
                    )
                ),
                spannableBuilder.length - timerLen,
                spannableBuilder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            chatViewHolder.queueStatusText.text = spannableBuilder
            val tvQueueStatus = chatViewHolder.queueStatusText
            tvQueueStatus.setTextColor(
                ColorUtils.getColor(
                    chatViewHolder.queueStatusText.context,
                    AttrIds.queueTimerColor
                )
            )
        }
    }

    override fun sendTextMessage(text: String, encode: Boolean) {
        if (AppPreferences.isNetworkAvailable()) {
            if (StreamUtilsHolder.isPresent(chatViewHolder.messageInput)) {
                ChatSession.hideKeyboard(chatViewHolder.messageInput)
            }
            // The local copy is timestamped with the device clock when it is sent.
            val currentTime = TimeUtils.now()
            val messageBackupAttachment = MessageBuilder.build(
                salesIQChat,
                text,
                currentTime,
                ChatSession.getVisitorId(),
                ChatSession.getVisitorName(),
                "",
                Message2.MessageType.Text,
                Message2.MessageStatus.Sending
            )
            if (messageBackupAttachment != null) {
                chatViewModel.addMessage(messageBackupAttachment)
            }
            val prefs = AppPreferences.getPreferences()
            val chid = prefs?.getString("proactive_chid", null)
            // Target chat lookup order: the stored proactive chat (only while proactive chats are
            // enabled), then "temp_chid", then "trigger_temp_chid". The first one found wins and
            // may still be null.
            var chat = if (StreamUtilsHolder.isPresent(chid) && ChatSession.isProactiveEnabled()) ChatSession.getChat(
                chid
            ) else null
            if (chat == null) chat = ChatSession.getChat("temp_chid")
            if (chat == null) chat = ChatSession.getChat("trigger_temp_chid")
            // The message is added to the list as Sending before the sender starts, so the
            // callback can update the same message id.
            messageBackupAttachment?.messageId?.let { messageId ->
                val sender = MessageSender(
                    chat,
                    ChatSession.getSessionId(),
                    encode.toString(),
                    messageId
                )
                sender.setCallback(this)
                sender.start()
            }
        } else {
            Toast
                .makeText(
                    context,
                    StringIds.noInternetConnection,
                    Toast.LENGTH_SHORT
                )
                .show()
        }
    }
}
