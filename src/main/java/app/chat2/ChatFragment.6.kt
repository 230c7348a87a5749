package app.chat2

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import app.chat.Message2
import app.chat3.ChatPrefs
import app.chat3.ChatSession
import app.chat3.ColorUtils
import app.chat3.DepartmentUtils
import app.dialog.ArticlesBaseFragment
import app.livechat.IdRes
import app.livechat.LayoutRes
import app.livechat.SalesIQ
import app.livechat.StringIds
import app.pex.MessageSender
import app.state.Chat
import app.state.ChatAgent
import com.google.gson.JsonObject
import com.zoho.livechat.android.provider.a_2
import core.AppPreferences
import core.TimeUtils
import coroutines.CoroutineJob
import dialogs.DialogUtils
import holders.BottomViewHolder
import holders.ChatViewHolder
import listeners.ChatCallback
import listeners.ChatEventListener
import listeners.ChatInitListener
import listeners.DepartmentListener
import listeners.ItemClickHandler
import listeners.ItemListener
import utils.JsonParser
import utils.StreamUtils

/**
 * Renders a chat conversation
 */
class ChatFragment : ArticlesBaseFragment(), View.OnClickListener,
    TextWatcher, ItemClickHandler, ChatEventListener, View.OnTouchListener, ItemListener,
    ChatCallback, DepartmentListener, ChatInitListener {
    private var typingHandler: TimerHandler? = null
    private var coroutineJob: CoroutineJob? = null

    private lateinit var chatViewHolder: ChatViewHolder
    private val layoutId: Int = 0

    private var salesIQChat: Chat? = null
    private var bottomViewHolder: BottomViewHolder? = null

    private fun sendChatMessage(isFormSubmission: Boolean) {
        chatViewHolder.messageInput.setText("")
        val registry = ChatPrefs.getChatForm()
        // The timestamp is set one second ahead of the current time, so the form messages sort
        // after anything posted just before, such as the visitor's question. The same value also
        // serves as the message's request and temp id strings.
        val timestamp = TimeUtils.getCurrentTime() + 1000
        val formQuestion = registry?.question
        val prechat = if (registry != null && formQuestion != null) {
            MessageBuilder.buildMeta(formQuestion)
        } else {
            null
        }
        val metaCopy = prechat?.copy(
            hideInput = true
        )
        val temp = Message2.factory.createWithMeta(
            salesIQChat!!.convID,
            salesIQChat?.visitorId,
            salesIQChat!!.chid,
            Message2.MessageType.Text,
            Message2.MessageStatus.Sent,
            timestamp,
            timestamp.toString(),
            registry?.senderId,
            timestamp,
            timestamp,
            null,
            null,
            metaCopy
        )

        // A chat form exists in this branch. The built message is posted with its sender details
        // filled in.
        if (StreamUtils.isNotNull(registry)) {
            var msg: Message2 = temp
            var firstName: String? = null
            var mask = false
            var lastName: String? = null
            if (isFormSubmission && StreamUtils.isNotNull(salesIQChat)) {
                firstName = salesIQChat?.attenderName
                mask = salesIQChat!!.isMasked
                lastName = salesIQChat?.attenderId
            }
            // The sender id falls back to the fixed "form_sender" whenever no attender id is
            // available, including blank or whitespace-only values.
            if (lastName == null || lastName.trim { it <= ' ' }.isEmpty()) {
                lastName = "form_sender"
            }
            // The display name is resolved in order: attender name, then the form's sender name,
            // then the localized default. Each step applies only if the previous result is null or
            // blank.
            if (firstName == null || firstName.trim { it <= ' ' }.isEmpty()) {
                firstName = registry.senderName
            }
            if (firstName == null || firstName.trim { it <= ' ' }.isEmpty()) {
                firstName = getString(StringIds.default_sender_name)
            }
            // The form is marked as shown unless the chat status is 7.
            if (salesIQChat?.status != 7) {
                ChatSession.markFormShown()
            }
            msg = msg.copy(
                sender = lastName,
                displayName = firstName,
                isMasked = mask
            )
            // A question with suggestions and a question with a field post the same message. Only
            // the field case first reapplies the timestamps, ids, Text type and hidden-input meta.
            // A question with neither posts nothing.
            if (StreamUtils.isNotNull(registry.question) && StreamUtils.isNotNull(registry.question.suggestions)) {
                getChatViewModel().postMessage(msg, 3000L)
            } else if (StreamUtils.isNotNull(registry.question) && StreamUtils.isNotNull(registry.question.field)) {
                msg = msg.copy(
                    messageType = Message2.MessageType.Text,
                    requestId = timestamp.toString(),
                    tempId = timestamp.toString(),
                    createdTimeMillis = timestamp,
                    lastUpdatedTimeMillis = timestamp,
                    meta = metaCopy
                )
                getChatViewModel().postMessage(msg, 3000L)
            }
        } else {
            // If there is no chat form, the pre-chat form path is used. It posts a title message
            // and an inline form, both with input hidden.
            ChatSession.markFormShown()

            val salesIQForm = ChatPrefs.getPreChatForm()
            var proposedMessage: Message2 = temp

            var firstName: String? = null
            var mask = false
            var lastName: String? = null

            if (isFormSubmission && StreamUtils.isNotNull(salesIQChat)) {
                firstName = salesIQChat?.attenderName
                mask = salesIQChat!!.isMasked
                lastName = salesIQChat?.attenderId
            }
            if (lastName == null || lastName.trim { it <= ' ' }.isEmpty()) {
                lastName = "form_sender"
            }

            if (firstName == null || firstName.trim { it <= ' ' }.isEmpty()) {
                if (StreamUtils.isNotNull(salesIQForm)) {
                    firstName = salesIQForm.senderName
                }
            }
            if (firstName == null || firstName.trim { it <= ' ' }.isEmpty()) {
                firstName = getString(StringIds.default_sender_name)
            }

            val gson = getThemeConfig()
            val jsonObject = JsonObject()
            jsonObject.addProperty("hide_input", true)
            val meta = JsonParser.fromJson(gson, jsonObject, Message2.Meta::class.java)

            val firstWelcomeMessage = if (StreamUtils.isNotNull(salesIQForm) && StreamUtils.isNotNull(salesIQForm.title)) {
                if (salesIQForm.title.trim { it <= ' ' }.isNotEmpty()) {
                    salesIQForm.title
                } else {
                    getString(StringIds.default_form_title)
                }
            } else {
                getString(StringIds.default_form_title)
            }

            proposedMessage = proposedMessage.copy(
                messageStatus = Message2.MessageStatus.Sent,
                text = firstWelcomeMessage,
                sender = lastName,
                displayName = firstName,
                isMasked = mask
            )

            val messageList = ArrayList<Message2>()
            // Title message followed by the inline form
            messageList.add(proposedMessage)
            // The inline form is stamped one millisecond after the title message, so it sorts
            // directly below the title. For example, a title at 5000 puts the form at 5001, with
            // requestId "5001".
            messageList.add(proposedMessage
                .copy(
                    messageType = Message2.MessageType.InlineForm,
                    requestId = (timestamp + 1).toString(),
                    text = getString(StringIds.inline_form_text),
                    createdTimeMillis = timestamp + 1,
                    lastUpdatedTimeMillis = timestamp + 1,
                    meta = meta,
                    timestamp = timestamp + 1
                ))
            // Both messages are posted in one call, which keeps the title and the form together in
            // order.
            getChatViewModel().postMessages(messageList, 3L)
        }
    }

    /**
     * The answer is optionally echoed as a Sending message, and it may update a visitor detail. It
     * is always sent through MessageSender, with this fragment as the listener. If no time is
     * given, the current time is used.
     */
    private fun sendFormAnswer(text: String, showMessage: Boolean, time: Long?) {
        val messageTime: Long = time ?: TimeUtils.getCurrentTime()
        if (showMessage) {
            val message = MessageBuilder.createMessage(
                salesIQChat,
                text,
                messageTime,
                ChatSession.getVisitorName(),
                ChatSession.getVisitorEmail(),
                null,
                Message2.MessageType.Text,
                Message2.MessageStatus.Sending
            )
            if (StreamUtils.isNotNull(message)) {
                getChatViewModel().postMessage(message)
            }
        }
        val chatForm = ChatPrefs.getChatForm()
        if (StreamUtils.isNotNull(chatForm)) {
            val question = chatForm.question
            if (StreamUtils.isNotNull(question?.field)) {
                // The answered field decides which visitor detail gets updated
                val fieldName = chatForm.question.field.name
                // Field names are compared case-insensitively. Any other field name leaves the
                // visitor details unchanged.
                if (fieldName != null && fieldName.equals("visitor_name", true)) {
                    SalesIQ.Visitor.setName(text)
                } else if (fieldName != null && fieldName.equals("visitor_email", true)) {
                    SalesIQ.Visitor.setEmail(text)
                } else if (fieldName != null && fieldName.equals("visitor_phone", true)) {
                    SalesIQ.Visitor.setContactNumber(text)
                }
            }
        }
        // Input is reset before sending starts, so it no longer reflects the answered question.
        resetInputState()
        val sender = MessageSender(salesIQChat, ChatSession.getVisitorId(), text, messageTime.toString())
        sender.setListener(this)
        sender.start()
    }

    private fun startConversation(question: String?) {
        // Offline mode with the form flow enabled shows the offline form and skips every other
        // path.
        if (ChatSession.isOfflineMode() && ChatSession.isFormFlowEnabled()) {
            showOfflineForm()
            return
        }
        if (ChatSession.isFormFlowEnabled()) {
            val hasDepartment = StreamUtils.isNotNull(salesIQChat) &&
                StreamUtils.isNotNull(salesIQChat?.departmentName) &&
                ChatSession.isFormFilled(ChatPrefs.getPreChatForm())
            // This path runs only when no department is both known and backed by a filled pre-chat
            // form, and the bot form is not enabled.
            if (!hasDepartment && !ChatSession.isBotFormEnabled(ChatPrefs.getChatForm())) {
                salesIQChat?.setDraft("")
                // Status becomes 7 unless the chat was triggered, in which case it becomes 1.
                salesIQChat?.status = if (!ChatPrefs.isTriggered()) 7 else 1
                salesIQChat?.question = question
                val provider = a_2
                provider.t(salesIQChat)
                val questionTime = TimeUtils.getCurrentTime()
                val chat = salesIQChat
                val message = MessageBuilder.createMessage(
                    chat,
                    chat?.question,
                    questionTime,
                    ChatSession.getVisitorName(),
                    ChatSession.getVisitorEmail(),
                    "",
                    Message2.MessageType.Question,
                    Message2.MessageStatus.Sent
                )
                val preferences = AppPreferences.getPreferences()
                val editor = preferences?.edit()
                // The question time is saved as a string in the app preferences.
                editor?.putString("proactive_question_time", questionTime.toString())
                editor?.apply()
                // For a triggered chat, the trigger flag is cleared and the first department from
                // the list is assigned. The chat then connects to it directly, skipping the form.
                // This assumes the list has at least one entry.
                if (ChatPrefs.isTriggered()) {
                    if (message != null) {
                        getChatViewModel().insertMessage(message)
                    }
                    ChatPrefs.setTriggered(false)
                    val department = DepartmentUtils.getDepartments(false, null)[0] as ChatAgent
                    salesIQChat?.setDepartmentId(department.id)
                    salesIQChat?.departmentName = department.name
                    provider.t(salesIQChat)
                    connectToDepartment(salesIQChat)
                    return
                }
                // For a direct question, the question message's id is parsed and reused as the
                // answer's time. The answer is sent without echoing it again, since the question
                // is already inserted.
                if (ChatSession.isDirectQuestionEnabled() && StreamUtils.isNotNull(question)) {
                    if (message != null) {
                        getChatViewModel().insertMessage(message)
                    }
                    sendFormAnswer(question, false, StreamUtils.parseLong(message?.messageId))
                    return
                }
                val sentMessage = message?.copy(messageStatus = Message2.MessageStatus.Sent)
                if (sentMessage != null) {
                    getChatViewModel().insertMessage(sentMessage)
                }
                // Otherwise the question is shown, marked as pending, and the form is posted to
                // collect details before the chat starts.
                ChatSession.markQuestionPending()
                sendChatMessage(false)
                return
            }
        }
        // This path is taken when the form flow is disabled or its conditions are met. Status 1 is
        // set and the chat is started right away.
        salesIQChat?.setDraft("")
        salesIQChat?.status = 1
        salesIQChat?.question = question
        startChat(salesIQChat, ChatSession.getChatMode())
    }

    /**
     * Null text does nothing. Card data, if any, is serialized under "card_data" into the meta and
     * is also set on the message itself.
     */
    internal fun sendCardMessage(text: String?, cardData: Message2.CardData?) {
        if (StreamUtils.isNotNull(text)) {
            if (StreamUtils.isNotNull(chatViewHolder.messageList)) {
                chatViewHolder.messageList.i1(0)
            }
            val messageTime = TimeUtils.getCurrentTime()
            val meta = if (cardData != null) {
                val gson = getThemeConfig()
                val jsonObject = JsonObject()
                jsonObject.add("card_data", getThemeConfig().toJsonTree(cardData))
                JsonParser.fromJson(gson, jsonObject, Message2.Meta::class.java)
            } else {
                null
            }
            val message = MessageBuilder.createMessage(
                salesIQChat,
                text,
                messageTime,
                ChatSession.getVisitorName(),
                ChatSession.getVisitorEmail()
            )?.copy(meta = meta, cardData = cardData)
            if (StreamUtils.isNotNull(message)) {
                getChatViewModel().postMessage(message)
            }
            // The chat's last message time is updated even if no message could be built.
            salesIQChat?.setLastMessageTime(messageTime)
            if (StreamUtils.isNotNull(message)) {
                sendMessage(salesIQChat, message)
            }
        }
    }

    /**
     * Every builder and view step tolerates a detached fragment; in that case no dialog is shown.
     * Cancel, decline and show are forwarded with the original message.
     */
    private fun showConsentDialog(message: String?, listener: DialogInterface.OnClickListener?) {
        val fragmentActivity = activity
        var dialog: AlertDialog? = null
        val builder = if (fragmentActivity != null) {
            DialogUtils.createAlertDialogBuilder(fragmentActivity)
        } else {
            null
        }
        val hostActivity: Activity? = activity
        val view = hostActivity?.layoutInflater?.inflate(LayoutRes.consent_dialog, null)
        builder?.setView(view)
        builder?.setTitle(getString(StringIds.consent_dialog_title))
        val consentText = view?.findViewById<TextView>(IdRes.consent_text)
        consentText?.typeface = AppPreferences.getRegularFont()
        consentText?.movementMethod = LinkMovementMethod.getInstance()
        val consentMessage = getString(StringIds.livechat_gdpr_chatconsent)
        val learnMore = getString(StringIds.livechat_gdpr_learnmore)
        val privacyUrl = ChatSession.getPrivacyPolicyUrl()
        // Without a privacy URL, the plain consent text is shown with no link.
        if (TextUtils.isEmpty(privacyUrl)) {
            consentText?.text = consentMessage
        } else {
            // "Learn more" is appended after the consent text as a link
            val spannable = SpannableString("$consentMessage $learnMore")
            // The link covers only "Learn more". It starts one character past the consent text to
            // skip the joining space. With a 20-character consent message, the link runs from 21
            // to the end. In Android's Spanned flags, 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
            spannable.setSpan(LearnMoreSpan(privacyUrl), consentMessage.length + 1, spannable.length, 33)
            // The accent colour spans the same range as the link. Flag 18 is
            // SPAN_INCLUSIVE_INCLUSIVE.
            spannable.setSpan(
                ForegroundColorSpan(ColorUtils.getAccentColor(activity)),
                consentMessage.length + 1,
                spannable.length,
                18
            )
            consentText?.text = spannable
        }
        builder?.setOnCancelListener { di -> onConsentCancelled(message, di) }
        builder?.setPositiveButton(StringIds.consent_accept, listener)
        builder?.setNegativeButton(StringIds.consent_decline) { di, which -> onConsentDeclined(message, di, which) }
        if (builder != null) {
            dialog = builder.create()
        }
        if (dialog != null) {
            val shownDialog = dialog
            dialog.setOnShowListener { di -> onConsentDialogShown(shownDialog, di) }
        }
        dialog?.show()
    }

    /**
     * Any message posted to this handler refreshes the list on the main thread, whatever the
     * message holds.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    companion object {
        private fun onDismissDialog(fragment: ChatFragment, di: DialogInterface) {
            // Dismissing the dialog is reported through onActivityResult with request 302, result
            // 0 and no data.
            fragment.onActivityResult(302, 0, null)
        }
    }

}
