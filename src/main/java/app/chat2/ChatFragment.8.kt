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
import android.widget.EditText
import app.chat.ChatMessage
import app.chat3.ChatPrefs
import app.chat3.ColorUtils
import app.chat3.Settings
import app.common.AppPreferences
import app.common.TimeUtils
import app.dialog.ArticlesBaseFragment
import app.holder.BottomViewHolder
import app.holder.ChatViewHolder
import app.listener.ChatActionListener
import app.listener.ChatCallback
import app.listener.ChatEventListener
import app.listener.ChatViewListener
import app.listener.ItemClickHandler
import app.listener.ItemListener
import app.livechat.AttrIds
import app.livechat.DrawableRes
import app.livechat.SalesIQ
import app.livechat.StringIds
import app.state.Chat
import app.ui.DialogHelper
import app.util.StreamUtils
import com.zoho.livechat.android.provider.ChatProvider
import java.util.UUID

class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher, ItemClickHandler,
    ChatEventListener, View.OnTouchListener, ItemListener, ChatCallback, ChatActionListener, ChatViewListener {
    private lateinit var chatViewHolder: ChatViewHolder
    private val blinkAnimation: Lazy<Animation>

    private var bottomViewHolder: BottomViewHolder? = null

    private var draftText: String = ""
    private var consentPending = false

    private var pendingCount = 0
    private var conversationId: String? = null
    private var scope: bb.h0_2? = null
    private var salesIQChat: Chat? = null
    private var actionBar: androidx.appcompat.app.a_2? = null
    private val requestCode: Int

    private fun sendEnteredMessage(enteredTextMessage: String) {
        // Once set, this flag is never cleared here.
        if (!consentPending) {
            consentPending = true
        }
        draftText = ""

        // With no chat yet, a temporary chat is created under a random id with the "temp_chid"
        // placeholder and status 1.
        if (salesIQChat == null) {
            val chatId = UUID.randomUUID().toString()
            conversationId = chatId
            chatViewModel.loadChatIfChanged(chatId, "temp_chid")

            val now = TimeUtils.getServerTime()
            val chat = Chat(chatId, "temp_chid", null, now, 1)
            chat.setQuestion(enteredTextMessage)
            chat.setLastMessageTime(TimeUtils.getServerTime())

            // When storage is skipped the chat is held only in this field; otherwise it is saved
            // and the field stays null.
            if (!Settings.shouldSkipChatStorage()) ChatProvider.saveChat(chat) else salesIQChat = chat

            startChat(chat, enteredTextMessage, null)
        } else if (salesIQChat?.status == 2) {
            // In status 2 a convertible message first asks the user; either answer clears the
            // input and sends, the converted or the original text.
            if (Settings.isMessageConversionEnabled() && Settings.needsConversion(enteredTextMessage)) {
                val builder = activity?.let { DialogHelper.createAlertDialogBuilder(it) }
                builder?.h(StringIds.convertMessagePrompt)
                builder?.o(StringIds.convertMessageAccept) { _, _ ->
                    chatViewHolder.messageInput.setText("")
                    sendQuestion(Settings.convertMessage(enteredTextMessage))
                }
                builder?.j(StringIds.convertMessageDecline) { _, _ ->
                    chatViewHolder.messageInput.setText("")
                    sendQuestion(enteredTextMessage)
                }
                val multiChoiceDialog = builder?.a()

                if (multiChoiceDialog != null) {
                    multiChoiceDialog.setOnShowListener {
                        multiChoiceDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getThemeColor(activity))
                        multiChoiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getThemeColor(activity))
                    }
                }

                multiChoiceDialog?.show()
                // The send happens in the dialog's button handlers, so nothing else is done here.
                return
            }
            sendPendingMessage(enteredTextMessage)
            return
        } else if (salesIQChat?.status == 7) {
            chatViewHolder.messageInput.setText("")
            startConversation(enteredTextMessage)
        } else if (salesIQChat?.status == 6) {
            chatViewHolder.messageInput.setText("")
            submitMessage(enteredTextMessage)
        } else if (salesIQChat?.status == 1 || salesIQChat?.status == 5) {
            // Status 1 and 5 clear the agent name and store the chat before building the question
            // message.
            salesIQChat?.setAgentName("")

            if (!Settings.shouldSkipChatStorage()) {
                ChatProvider.saveChat(salesIQChat)
            }

            val messageTime = TimeUtils.getServerTime()

            val chatId = salesIQChat?.chatId
            // Without a chat id no message is built and the question is set to null.
            val message = if (chatId != null) {
                ChatMessage.create(
                    salesIQChat!!.conversationId, salesIQChat?.sessionId, chatId,
                    ChatMessage.MessageType.Question,
                    ChatMessage.MessageStatus.Sending, messageTime, Settings.getString(messageTime),
                    enteredTextMessage, messageTime, messageTime, Settings.getCurrentUserId(), Settings.getCurrentUserName()
                )
            } else null

            salesIQChat?.setQuestion(message?.message)

            // A chat with a real id sends at once; one still on a temporary id goes through
            // confirmThenSend instead.
            if (!salesIQChat?.chatId.equals("temp_chid", ignoreCase = true) &&
                !salesIQChat?.chatId.equals("trigger_temp_chid", ignoreCase = true)
            ) {
                chatViewHolder.messageInput.setText("")
                message?.let { sendMessage(salesIQChat, it) }
                return
            }
            confirmThenSend(salesIQChat, message, true)
            return
        } else if (salesIQChat?.status == 3 || salesIQChat?.status == 4) {
            // Status 3 and 4 reopen the chat: agent details are cleared, status goes back to 1 and
            // the chat is saved.
            actionBar?.A(StringIds.reopenChatTitle)

            salesIQChat?.setAgentName("")
            salesIQChat?.setAgentEmail("")
            salesIQChat?.setAgentId("")
            salesIQChat?.setAgentPhoto("")
            salesIQChat?.setAgentInfo("")

            chatViewHolder.messageInput.setText("")
            Settings.hideKeyboard(chatViewHolder.messageInput)

            val reopenChatTime = reopenChat(enteredTextMessage)

            salesIQChat?.setLastMessageTime(reopenChatTime)
            salesIQChat?.setStatus(1)
            // Saved even when chat storage is skipped, unlike the other branches.
            ChatProvider.saveChat(salesIQChat)

            // Broadcast so other listeners refresh this chat id.
            val chatIntent = Intent("receivelivechat").apply {
                putExtra("message", "refreshchat")
                putExtra("chid", salesIQChat?.chatId)
            }

            SalesIQ.getApplicationManager()?.application?.let {
                h0.a_2.b(it).d(chatIntent)
            }

            salesIQChat?.chatId?.let {
                // Feedback entries are removed before the question is sent with the reopen time.
                chatViewModel.deleteMessageByType(it, ChatMessage.MessageType.Feedback)
                sendQuestionAnswer(it, enteredTextMessage, reopenChatTime.toString())
            }
            return
        } else {
            return
        }
        // Reached only from the status 7 and status 6 branches; every other branch returns before
        // this.
        updateQueueStatus()
        updateViewState()
    }

    private fun setInputText(editText: EditText, text: String) {
        editText.setText(text)
        // The cursor goes to the end of the new text.
        editText.setSelection(editText.length())
        // Called with false so the button can be enabled when sending is allowed.
        updateSendButton(false)
    }

    private fun canSendMessage(): Boolean {
        if (!AppPreferences.isChatAvailable()) {
            return false
        }
        if (StreamUtils.isNotNull(salesIQChat)) {
            // Both branches compute the same test: sending needs input text that is not blank
            // after trimming characters up to space.
            var canSend = if (!Settings.isSendRestricted() && salesIQChat?.status != 6) {
                chatViewHolder.messageInput.text.toString().trim { it <= ' ' }.length > 0
            } else {
                chatViewHolder.messageInput.text.toString().trim { it <= ' ' }.length > 0
            }
            if (canSend) {
                canSend = !isAwaitingAgent()
            }
            if (canSend) {
                // With no message list the earlier result stands.
                val messages = chatViewModel.messagesState.value as List<ChatMessage>? ?: return canSend
                // With no messages, or no message returned from the list, the earlier result
                // stands.
                val chatMessage = ia.n_2.z(messages) ?: return canSend
                val currentUserId = Settings.getCurrentUserId()
                // The newest message allows sending unless sending is restricted and it came from
                // the current user, and it is not a typing entry.
                if ((!Settings.isSendRestricted() || !StreamUtils.isNotNull(currentUserId) ||
                        !currentUserId.equals(chatMessage.sender, ignoreCase = true)) &&
                    chatMessage.isTyping != true
                ) {
                    return canSend
                }
                // Reached only when sending is restricted or the newest message is a typing entry;
                // a typing entry from someone else, or no active session, blocks sending.
                if (!StreamUtils.isNotNull(currentUserId) ||
                    !currentUserId.equals(chatMessage.sender, ignoreCase = true) ||
                    !StreamUtils.isNotNull(ChatPrefs.getActiveSession())
                ) {
                    return false
                }
                // Sending stays blocked for 30 seconds after this message's time
                if (chatMessage.clientTime + 30000 >= TimeUtils.getServerTime()) {
                    return false
                }
            } else {
                // Only status 1 gets further checks here; any other status keeps the false result.
                if (salesIQChat?.status != 1) {
                    return canSend
                }
                // For status 1 with a pending agent, sending also needs a current user id and
                // non-blank input.
                if (!StreamUtils.isNotNull(Settings.getCurrentUserId())) {
                    return false
                }
                if (chatViewHolder.messageInput.text.toString().trim { it <= ' ' }.length <= 0) {
                    return false
                }
            }
        } else {
            // With no chat, sending needs a current user id and non-blank input.
            if (!StreamUtils.isNotNull(Settings.getCurrentUserId())) {
                return false
            }
            if (chatViewHolder.messageInput.text.toString().trim { it <= ' ' }.length <= 0) {
                return false
            }
        }
        return true
    }

    private fun updateSendButton(fireEvent: Boolean) {
        val canSendMsg = canSendMessage()
        val canSendQuestion = canSend()
        val showAttach = shouldShowAttachButton()

        if (showAttach) {
            chatViewHolder.sendIcon.setImageResource(DrawableRes.attachIcon)
            if (StreamUtils.isNotNull(context)) {
                val colorAttr = if (canSendQuestion) AttrIds.attachIconActiveColor else AttrIds.attachIconInactiveColor
                chatViewHolder.sendIcon.drawable.setColorFilter(ColorUtils.getAttributeColor(context, colorAttr), PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            if (StreamUtils.isNotNull(context)) {
                chatViewHolder.sendIcon.setImageDrawable(Settings.getTintedDrawable(context, DrawableRes.sendIcon, ColorUtils.getAttributeColor(context, AttrIds.sendIconColor)))
            }
        }

        // The button is disabled unless attaching is shown and a question can be sent, or a
        // message can be sent; fireEvent true always disables it.
        if ((!showAttach || !canSendQuestion || fireEvent) && (!canSendMsg || fireEvent)) {
            chatViewHolder.sendButton.setOnClickListener(null)
            chatViewHolder.sendButton.setOnTouchListener(null)
            chatViewHolder.sendButton.setBackgroundResource(0)
            chatViewHolder.sendIcon.alpha = 0.52f
        } else {
            chatViewHolder.sendButton.setOnClickListener(this)
            chatViewHolder.sendButton.setOnTouchListener(this)
            Settings.applyClickBackground(chatViewHolder.sendButton)
            chatViewHolder.sendIcon.alpha = 1.0f
        }
    }

    /**
     * The attach icon replaces send only while attachments are enabled and allowed and the input
     * is blank.
     */
    private fun shouldShowAttachButton(): Boolean =
        isFeatureEnabled() && isInputBlank() && Settings.isAttachmentAllowed()

    private fun isFeatureEnabled(): Boolean = Settings.isAttachmentEnabled()

    companion object

    /**
     * Bound to the main looper, so refreshMessages runs on the UI thread.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) = refreshMessages()
    }
}
