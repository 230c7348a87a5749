package app.chat2

import adapters.DepartmentAdapter
import android.content.Context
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
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.dialog.ArticlesBaseFragment
import com.zoho.livechat.android.provider.ChatContract
import com.zoho.livechat.android.provider.ChatProvider
import common.ValidationUtils
import config.AppPreferences
import dialogs.DialogUtils
import holders.AttachmentViewHolder
import holders.BottomViewHolder
import holders.ChatViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import listeners.AttachmentListener
import listeners.ChatListener
import listeners.ChatTimerListener
import listeners.DepartmentListener
import listeners.FormListener
import listeners.MessageListener
import app.livechat.R
import app.chat.Message2
import app.state.Chat
import app.state.ChatAgent
import theme.ThemedContextWrapper
import app.chat3.ColorUtils
import app.chat3.DepartmentUtils
import utils.Settings

class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher,
    ChatListener, DepartmentListener, View.OnTouchListener, MessageListener,
    AttachmentListener, ChatTimerListener, FormListener {
    private var savedPosition = 0
    private var timerStartTime: Long? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private var linearLayoutManager: LinearLayoutManager? = null
    private var chatAdapter: ChatAdapter? = null
    private var salesIQChat: Chat? = null
    private var attachmentViewHolder: AttachmentViewHolder? = null
    private var bottomViewHolder: BottomViewHolder? = null
    private var isChatLoaded = false
    private var scrollListener = ScrollListener()

    companion object

    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            onMainHandlerMessage()
        }
    }

    private fun showDialog(
        message: String,
        buttonText: String,
        clickListener: DialogInterface.OnClickListener,
        dismissListener: DialogInterface.OnDismissListener
    ) {
        // Without an attached context there is no builder, so nothing is shown, though the layout
        // is still inflated and filled in.
        val themedContext: Context? = if (X() != null) ThemedContextWrapper(X(), DialogUtils.getDialogTheme()) else null
        val builder = if (themedContext != null) DialogUtils.createBuilder(themedContext) else null
        val view = h0().inflate(R.layout.livechat_dialog_message, null)
        builder?.s(view)
        val messageView = view.findViewById<TextView>(R.id.dialog_message_text)
        messageView.movementMethod = LinkMovementMethod.getInstance()
        messageView.typeface = AppPreferences.getRegularFont()
        messageView.text = message
        messageView.setTextColor(ColorUtils.getColorFromAttr(themedContext, R.attr.livechat_dialog_text_color))
        builder?.p(buttonText, clickListener)
        val dialog = builder?.a()
        if (dialog != null) {
            dialog.setOnShowListener(DialogInterface.OnShowListener { dialogInterface -> styleDialogButtons(dialog, themedContext, dialogInterface) })
        }
        dialog?.setOnDismissListener(dismissListener)
        dialog?.show()
    }

    // Asks for GDPR consent before starting the chat when it has not been given yet.
    private fun checkGdprConsent(chat: Chat?, chatType: Int) {
        val preferences = AppPreferences.getPreferences()
        val hasConsent = preferences?.getBoolean("chat_gdpr_consent", false)

        // The consent dialog appears only for chat type 1 when the stored flag is explicitly
        // false; a missing preferences object gives null, which skips the dialog and proceeds
        // straight to the chat.
        if (chatType == 1 && hasConsent == false) {
            val fragmentActivity = Q()
            val builder = if (fragmentActivity != null) DialogUtils.createBuilder(fragmentActivity) else null
            val layoutInflater = Q()?.layoutInflater
            val view = layoutInflater?.inflate(R.layout.livechat_dialog_message, null)
            builder?.s(view)
            builder?.r(getString(R.string.livechat_gdpr_consent_title))
            val messageView = view?.findViewById<TextView>(R.id.dialog_message_text)
            messageView?.movementMethod = LinkMovementMethod.getInstance()
            val consentText = getString(R.string.livechat_gdpr_chatconsent)
            val learnMoreText = getString(R.string.livechat_gdpr_learnmore)
            val learnMoreUrl = Settings.getGdprLearnMoreUrl()
            if (TextUtils.isEmpty(learnMoreUrl)) {
                messageView?.text = consentText
            } else {
                val spannable = SpannableString("$consentText $learnMoreText")
                // The span starts one past the end of the consent text, skipping the joining
                // space, so only the learn-more text is clickable; 33 is SPAN_EXCLUSIVE_EXCLUSIVE,
                // so text typed at either edge is not linked.
                spannable.setSpan(
                    LearnMoreSpan(learnMoreUrl),
                    consentText.length + 1,
                    spannable.length,
                    33
                )
                // 18 is SPAN_INCLUSIVE_INCLUSIVE; with the same range as the link span, the accent
                // colour covers exactly the learn-more text.
                spannable.setSpan(
                    ForegroundColorSpan(ColorUtils.getAccentColor(Q())),
                    consentText.length + 1,
                    spannable.length,
                    18
                )
                messageView?.text = spannable
            }

            builder?.o(R.string.livechat_gdpr_consent_accept, DialogInterface.OnClickListener { dialogInterface, which -> onGdprConsentAccepted(chat, dialogInterface, which) })
            builder?.j(R.string.livechat_gdpr_consent_decline, DialogInterface.OnClickListener { dialogInterface, which -> onGdprConsentDeclined(chat, dialogInterface, which) })
            val dialog = builder?.a()

            if (dialog != null) {
                dialog.setOnShowListener(DialogInterface.OnShowListener { dialogInterface -> onGdprDialogShown(dialog, dialogInterface) })
            }
            dialog?.show()
        } else {
            proceedWithChat(chat)
        }

    }

    private fun onMessageDialogClick(skipConversationFlow: Boolean, message: String, dialog: DialogInterface, which: Int) {
        resetInputState()
        // A conversation-flow message is sent only when the flow is on and the caller did not ask
        // to skip it; otherwise a plain message is sent.
        if (Settings.isConversationFlowEnabled() && !skipConversationFlow) {
            sendConversationFlowMessage(message)
        } else {
            sendMessage(message)
        }
    }

    private fun styleDialogButtons(dialog: AlertDialog, context: Context?, dialogInterface: DialogInterface) {
        // -2 and -1 are the negative and positive button ids of DialogInterface; both take the
        // themed button colour, and the positive button keeps its text casing.
        val negativeButton = dialog.e(-2)
        val buttonColor = R.attr.livechat_dialog_button_color
        negativeButton.setTextColor(ColorUtils.getColorFromAttr(context, buttonColor))
        val positiveButton = dialog.e(-1)
        positiveButton.setTextColor(ColorUtils.getColorFromAttr(context, buttonColor))
        positiveButton.setAllCaps(false)
    }

    private fun onGdprConsentAccepted(chat: Chat?, dialog: DialogInterface, which: Int) {
        proceedWithChat(chat)
    }

    private suspend fun initializeRecyclerView(chatId: String?, departmentId: String?) {
        // A reversed vertical layout fills from the bottom, so the newest messages sit at the
        // bottom and the list starts there.
        linearLayoutManager = LinearLayoutManager(Q(), LinearLayoutManager.VERTICAL, true)
        // The adapter starts empty and gets the layout manager's reverse flag so its positions
        // match the reversed layout; messages arrive later through the view model.
        chatAdapter = ChatAdapter(emptyList(), salesIQChat, linearLayoutManager!!.o2(), this).apply {
            setMessageListener(this@ChatFragment)
        }
        chatViewHolder.recyclerView.layoutManager = linearLayoutManager
        chatViewHolder.recyclerView.adapter = chatAdapter
        chatViewHolder.recyclerView.l(scrollListener)

        // The chat lookup and message load run off the main thread; the view setup above stays
        // outside because views must be touched on the main thread.
        withContext(Dispatchers.IO) {
            salesIQChat = if (ValidationUtils.isValid(chatId)) Settings.getChatByConversationId(chatId) else Settings.getChat(
                departmentId
            )

            // Loading stops only when there is no valid conversation id and the status is not 7; a
            // status-7 chat loads even without a conversation id.
            if (!ValidationUtils.isValid(salesIQChat?.conversationId) && salesIQChat?.status != 7) {
                return@withContext
            }

            // The chid is read with a non-null assertion, so a null chat that gets past the check
            // above throws here.
            chatViewModel.loadMessages(
                salesIQChat?.visitorId,
                salesIQChat?.conversationId,
                salesIQChat!!.chid,
                salesIQChat?.question,
                withSmartAction = salesIQChat?.status == 7,
                isFirstLoad = true,
                viewType = ChatViewModel.LoadPosition.Bottom
            )

            setMessagesLoaded(true)
        }

        // Syncing runs back on the caller's context after the IO block, even when that block
        // returned early.
        salesIQChat?.let {
            chatViewModel.syncChat(it.visitorId, it.chid)
        }

    }


    private fun startChatWithDepartment(chat: Chat?, message: String, respondedMessage: Message2.RespondedMessage?) {
        // Falls back to the stored temporary chat, then to the trigger temporary chat, when no
        // chat is passed in.
        salesIQChat = chat ?: Settings.getChat("temp_chid")
        if (salesIQChat == null) {
            salesIQChat = Settings.getChat("trigger_temp_chid")
        }

        if (!ValidationUtils.isValid(salesIQChat)) return
        salesIQChat?.pendingMessage = message
        val skipUpdate = Settings.shouldSkipChatUpdate()
        // The explicit comparison with false leaves the update skipped when the setting returns
        // null as well as true.
        if (skipUpdate == false) {
            ChatProvider.updateChat(salesIQChat)
        }
        // Statuses 5 and 6 ask for all departments rather than just the valid-for-chat subset.
        val includeAllDepartments = salesIQChat?.status == 6 || salesIQChat?.status == 5

        val validDepartments = DepartmentUtils.getValidDepartments(includeAllDepartments, null)
        if (ValidationUtils.isValid(salesIQChat?.departmentId) && (salesIQChat?.departmentId?.length ?: 0) > 0) {
            // A chat in status 6 is moved to 5 and saved before initiation, so the stored status
            // matches the one used to start the chat.
            if (salesIQChat?.status == 6) {
                salesIQChat?.status = 5
                ChatProvider.updateChat(salesIQChat)
            }

            val department = DepartmentUtils.getDepartment(salesIQChat?.departmentId)
            initiateChat(salesIQChat, salesIQChat?.pendingMessage, Settings.getChatInitiationType(), department.isAvailable, respondedMessage)
        } else {
            // With exactly one department the choice is made without asking the user.
            if (validDepartments.size == 1) {
                salesIQChat?.departmentId = validDepartments.first().id
                salesIQChat?.departmentName = validDepartments.first().name
                // Status 6 forces a save even when updates are skipped, because the status change
                // to 5 must be stored.
                if (skipUpdate == false || salesIQChat?.status == 6) {
                    if (salesIQChat?.status == 6) {
                        salesIQChat?.status = 5
                    }

                    ChatProvider.updateChat(salesIQChat)
                }
                val department = DepartmentUtils.getDepartment(validDepartments.first().id)
                initiateChat(salesIQChat, salesIQChat?.pendingMessage, Settings.getChatInitiationType(), department.isAvailable, respondedMessage)
            } else {
                if (validDepartments.isNotEmpty()) {
                    // Let the user pick one of the available departments.
                    val departmentAdapter = DepartmentAdapter(Q(), validDepartments)
                    val fragmentActivity = Q()
                    val builder = if (fragmentActivity != null) DialogUtils.createBuilder(fragmentActivity) else null
                    val layout = RelativeLayout(Q())
                    layout.setPadding(0, 0, 0, AppPreferences.dpToPx(10.0F))
                    val layoutParams = RelativeLayout.LayoutParams(-1, -2)
                    val departmentListView = ListView(Q())
                    departmentListView.layoutParams = layoutParams
                    departmentListView.adapter = departmentAdapter
                    departmentListView.setDivider(null)
                    layout.addView(departmentListView)
                    val titleView = TextView(Q())
                    titleView.setText(R.string.livechat_choose_department)
                    titleView.setPadding(AppPreferences.dpToPx(10.0F), AppPreferences.dpToPx(20.0F), AppPreferences.dpToPx(10.0F), 0)
                    titleView.setGravity(17)
                    titleView.setTextSize(20.0F)
                    builder?.e(titleView)
                    builder?.s(layout)
                    val dialog: AlertDialog? = builder?.a()

                    // The dialog is passed in so picking a department can dismiss it after
                    // starting the chat.
                    departmentListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onDepartmentSelected(departmentListView, skipUpdate, respondedMessage, dialog, parent, view, position, id) }
                    dialog?.setOnCancelListener(DialogInterface.OnCancelListener { dialogInterface -> onDepartmentDialogCancelled(dialogInterface) })
                    dialog?.show()
                } else {
                    // With no departments, a chat not in status 5 or 6 is deleted along with the
                    // temporary chat; a status 5 or 6 chat is kept in status 6 with its pending
                    // message and question messages cleared.
                    if (salesIQChat?.status != 5 && salesIQChat?.status != 6) {
                        ChatProvider.delete(Q()?.contentResolver, ChatContract.Conversations.CONTENT_URI, "CHATID=?", arrayOf(salesIQChat?.chid))
                        salesIQChat = null
                        Settings.clearTemporaryChat()
                        updateChatViews()
                    } else {
                        salesIQChat?.pendingMessage = ""
                        salesIQChat?.status = 6
                        ChatProvider.updateChat(salesIQChat)
                        salesIQChat?.chid?.let { chid ->
                            chatViewModel.deleteMessages(
                                chid, Message2.MessageType.Question)
                        }
                        updateChatViews()
                    }
                }
                // The explicit return ends the method after the department dialog or the
                // no-department cleanup; in the dialog case the chat starts later from the
                // selection callback.
                return
            }
        }
    }

    private fun onGdprConsentDeclined(chat: Chat?, dialog: DialogInterface, which: Int) {
        // Declining marks the passed chat as status 7 and clears its pending message, but the
        // saved record is the fragment's current chat, which may be a different object.
        chat?.status = 7
        chat?.pendingMessage = ""
        ChatProvider.updateChat(salesIQChat)
        dialog.dismiss()
    }

    private fun isMessageEmpty(): Boolean {
        val message = chatViewHolder.messageEditText.text.toString()
        // Characters up to and including space, which covers control characters, are trimmed, so a
        // message of only whitespace counts as empty.
        return message.trim { it <= ' ' }.isEmpty()
    }

    private fun onDepartmentSelected(departmentListView: ListView, skipUpdate: Boolean, respondedMessage: Message2.RespondedMessage?, dialog: AlertDialog?, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The department adapter's items are expected to be ChatAgent; another item type throws a
        // ClassCastException here.
        val department = departmentListView.getItemAtPosition(position) as ChatAgent

        salesIQChat?.departmentId = department.id
        salesIQChat?.departmentName = department.name
        // Same rule as the single-department path: save unless updates are skipped, and always
        // when status 6 moves to 5.
        if (skipUpdate == false || salesIQChat?.status == 6) {
            if (salesIQChat?.status == 6) {
                salesIQChat?.status = 5
            }

            ChatProvider.updateChat(salesIQChat)
        }

        // A local copy of the chat is taken so the same chat and its pending message reach
        // initiateChat together.
        val chat = salesIQChat
        initiateChat(chat, chat?.pendingMessage, Settings.getChatInitiationType(), department.isAvailable, respondedMessage)
        dialog?.dismiss()
    }

}
