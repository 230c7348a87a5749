package app.chat2

import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.adapter.DialogAdapter
import app.chat.BottomViewHolder
import app.chat.ChatViewHolder
import app.chat3.ChatSession
import app.chat3.ColorUtils
import app.chat3.Settings
import app.common.StreamUtils
import app.device.ChatPrefs
import app.dialog.ArticlesBaseFragment
import app.form.ChatCallback
import app.form.ChatTimerListener
import app.form.DepartmentListener
import app.form.ItemClickHandler
import app.form.ItemListener
import app.form.MessageListener
import app.livechat.LiveChatContext
import app.livechat.R
import app.state.Chat
import app.state.ChatAgent
import app.network.ConnectionManager
import app.prefs.AppPreferences
import app.prefs.TimeUtils
import app.state.ChatViewState
import app.tasks.SendQuestionThread
import app.chat3.ChatQueueHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher,
    ItemClickHandler, ChatCallback, View.OnTouchListener, ItemListener, MessageListener,
    DepartmentListener, ChatTimerListener {

    private val layoutId = R.layout.chat_main_module
    private var salesIQChat: Chat? = null
    private var chatId: String? = null
    private var chatAdapter: FormService? = null
    private var conversationId: String? = null
    private var isAttached = false
    private var pendingCount = 0
    private var pendingTime: Long? = null
    private var activeDialog: AlertDialog? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private lateinit var bottomViewHolder: BottomViewHolder
    private var autoRefreshEnabled = false
    private var draftKey: String? = null
    private var swipeWidth = -1
    private lateinit var mainThreadCoroutineScope: CoroutineScope

    companion object

    /**
     * Every message posted to this handler triggers a message refresh on the main looper, whatever
     * its contents.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    /**
     * Reads the chat stored under the trigger placeholder id off the main thread, then adopts its
     * real ids and swaps the placeholder out of the view model before resuming.
     */
    private suspend fun loadTriggeredChat() {
        withContext(Dispatchers.IO) {
            salesIQChat = Settings.getChat("trigger_temp_chid")
        }
        if (StreamUtils.isNotEmpty(salesIQChat)) {
            chatAdapter?.setChat(salesIQChat)
            conversationId = salesIQChat?.getConvID()
            chatId = salesIQChat?.getChid()
            // The old id is passed as null and the placeholder as the new id; this must run after
            // chatId is set from the loaded chat.
            getChatViewModel().replaceChatId(null, "trigger_temp_chid")
            doOnResume()
        }
    }

    private fun finishActivityOnDismiss(dialog: DialogInterface) {
        activity?.finish()
    }

    /**
     * Order matters: state and messages are refreshed before the loaded and refreshing flags flip,
     * and initChat runs last once timers and draft are in place.
     */
    private fun doOnResume() {
        mainThreadCoroutineScope.launch {
            refreshChatState()
            refreshMessages()
            AppPreferences.setLoaded(true)
            AppPreferences.setRefreshing(false)
            val chatCardLifeCycle = AppPreferences.getChatEventsListener()
            chatCardLifeCycle?.onChatViewStateChanged(true)
            // Chats in status 4 keep the previously stored chat id
            if (salesIQChat?.getStatus() != 4) {
                // With no chat loaded, the stored id falls back to the literal "temp_chid" so a
                // chat id is always recorded.
                AppPreferences.setChatId(
                    true,
                    if (StreamUtils.isNotEmpty(salesIQChat)) salesIQChat?.getChid() else "temp_chid"
                )
            }
            // Everything below dereferences salesIQChat, so the coroutine ends here when no chat
            // was found, after the view state and loaded flags are already set.
            if (salesIQChat == null) {
                return@launch
            }
            updateChatState()
            if (salesIQChat?.getStatus() != 4) {
                // Marking messages read talks to the server, so it runs on the IO dispatcher
                // rather than the main-thread scope.
                withContext(Dispatchers.IO) {
                    readMessageInServerIfPossible()
                }
            }
            // Status 2 chats only start the wait timer here; the queue branch below can start a
            // queue timer as well if the chat is queued.
            if (salesIQChat?.getStatus() == 2) {
                startWaitTimer(salesIQChat!!.getWaitingStartTime(), salesIQChat!!.getWaitingDuration())
            }
            if (salesIQChat?.getStatus() == 1 || salesIQChat?.getStatus() == 5 || salesIQChat?.getStatus() == 2) {
                if (salesIQChat!!.isQueued()) {
                    val queueStartTime = salesIQChat!!.getQueueStartTime()
                    // The expected queue wait is position times the per-slot end time, so position
                    // 3 with a slot time of 20 gives 60 before it reaches Settings.getInteger.
                    val queueDuration = Settings.getInteger(
                        salesIQChat!!.getQueuePosition() * salesIQChat!!.getQueueEndTime()
                    )
                    startQueueTimer(queueStartTime, queueDuration.toInt())
                } else if (salesIQChat?.getStatus() != 2) {
                    // Both times must be positive; a zero chat start or server time would make the
                    // elapsed-time display meaningless, so the timer is skipped.
                    if (salesIQChat!!.getChatStartTime() > 0L && Settings.getServerTime() > 0L) {
                        startChatTimer(salesIQChat!!.getChatStartTime(), Settings.getServerTime())
                    }
                }
            }
            if (StreamUtils.isNotEmpty(salesIQChat?.getDraft())) {
                val draft: CharSequence = salesIQChat!!.getDraft()
                // The draft is only pushed into the input box when it has at least one character.
                if (draft.length > 0) {
                    setInputText(chatViewHolder.getMsgEditText(), salesIQChat?.getDraft())
                }
            }
            initChat()
        }
    }

    /**
     * Only chats with a visitor id send the proactive question; otherwise the method does nothing.
     */
    private fun showProactiveQuestion(currentChat: Chat?) {
        if (currentChat != null && currentChat.getVisitorId() != null) {
            val preferences = AppPreferences.getPreferences()
            val proactiveQuestionTime = preferences?.getString("proactive_question_time", "")
            val questionThread = SendQuestionThread(
                currentChat.getQuestion(),
                proactiveQuestionTime,
                currentChat.getChid(),
                currentChat.getConvID()
            )
            // When not connected, the thread is handed to TimeUtils instead of started, so the
            // question is not lost while offline.
            if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
                questionThread.start()
            } else {
                // Queue the question until the connection is back
                TimeUtils.prepare()
                TimeUtils.addTask(questionThread)
            }
        }
    }

    internal fun showFileSizeLimitDialog(onRetryClick: DialogInterface.OnClickListener? = null) {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            val message = getString(R.string.mobilisten_file_upload_size_limit_exceeded)
            ChatQueueHelper.showAlertDialog(
                fragmentActivity,
                message,
                positiveButtonText = getString(R.string.mobilisten_common_ok),
                positiveButtonListener = onRetryClick
            )
        }
    }

    private fun restoreMessageOnDismiss(message: String, dialog: DialogInterface) {
        setInputText(chatViewHolder.getMsgEditText(), message)
    }

    private fun openChatSession(chatId: String) {
        val currentChat = Settings.getChat(chatId)
        // A chat with status 7 or no visitor id cannot be started; the fallback broadcasts an
        // invalid-operation event and exits the session.
        if (StreamUtils.isNotEmpty(currentChat) && StreamUtils.isNotEmpty(
                currentChat!!.getVisitorId()
            ) && currentChat.getStatus() != 7
        ) {
            chatViewHolder.getMsgEditText().setText("")
            getChatViewModel().startChat(
                currentChat.getChid(),
                currentChat.getConvID(),
                currentChat.getVisitorId()!!,
                currentChat.getQuestion(),
                ChatPrefs.Values.fromActivity(activity)
            )
        } else {
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "onInvalidOperation")
            val manager = LiveChatContext.getApplicationManager()
            // The broadcast is skipped silently when either the manager or its application is
            // null, but the session still exits.
            if (manager != null) {
                val application = manager.y()
                if (application != null) {
                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
                }
            }
            ChatSession.exit()
        }
    }

    private fun sendPendingMessage(message: String, dialog: DialogInterface, which: Int) {
        resetChatView()
        // The view is reset before sending so the pending text does not stay in the input box.
        sendMessage2(message)
        readMessageInServerIfPossible()
    }

    private fun resetChatManager() {
        LiveChatContext.getApplicationManager()?.M()
    }

    private fun showFormAlert() {
        val message = getString(R.string.livechat_messages_form_alert_message)
        val fragmentActivity = activity
        val this_builder = if (fragmentActivity != null) ChatQueueHelper.createAlertDialogBuilder(
            fragmentActivity
        ) else null
        this_builder?.setMessage(message)
        this_builder?.setPositiveButton(
            R.string.livechat_form_alert_ok
        ) { dialog, which -> exitOnDismiss(dialog, which) }
        val this_dialog: AlertDialog? = this_builder?.create()
        this_dialog?.let { alertDialog ->
            alertDialog.setOnShowListener { dialog -> styleFormAlertButton(alertDialog, dialog) }
        }
        this_dialog?.show()
        // The message view is looked up after show; before that findViewById returns null and the
        // font would not apply.
        val textView = this_dialog?.findViewById<View>(android.R.id.message) as TextView?
        textView?.typeface = AppPreferences.getTypeface()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onMenuOptionSelected(dialogAdapter: DialogAdapter, position: Int) {
        val option = dialogAdapter.getItem(position)
        if (option.getId() == R.id.menu_close_chat) {
            // A second close request goes straight to the manager; the first one only records the
            // flag, the closed chat id and the close event.
            if (ChatViewState.closeRequested) {
                LiveChatContext.getApplicationManager()?.O()
            } else {
                ChatViewState.closeRequested = true
                ChatSessionTracker.setLastClosedChatId(salesIQChat?.getChid())
                // requireActivity would throw without an attached activity, so the resume call and
                // close event are guarded by this check.
                if (StreamUtils.isNotEmpty(activity)) {
                    LiveChatContext.getApplicationManager()?.onActivityResumed(requireActivity())
                    Settings.triggerEvent("CHATVIEW_CLOSE", salesIQChat)
                }
            }
        } else if (option.getId() == R.id.menu_end_chat) {
            endChatFromMenu()
        } else if (option.getId() == R.id.menu_share_transcript) {
            shareTranscript()
        }
        // The menu dialog is dismissed whichever option was chosen, including ids that match none
        // of the branches.
        activeDialog?.dismiss()
    }

    private fun exitOnDismiss(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        activity?.onBackPressed()
    }

    private fun styleDialogButtons(alertDialog: AlertDialog, dialog: DialogInterface) {
        val buttonColor = R.attr.livechat_dialog_actionbar_color
        // Button ids -2 and -1 are AlertDialog's negative and positive buttons; both get the
        // action bar color from the theme.
        alertDialog.getButton(-2).setTextColor(ColorUtils.getAttributeColor(context, buttonColor))
        alertDialog.getButton(-1).setTextColor(ColorUtils.getAttributeColor(context, buttonColor))
    }

    private fun sendEnteredMessage(enteredMessage: String, dialog: DialogInterface, which: Int) {
        resetChatView()
        sendMessageText(enteredMessage)
    }

    private fun styleFormAlertButton(alertDialog: AlertDialog, dialog: DialogInterface) {
        alertDialog.getButton(-1).setTextColor(
            ColorUtils.getAttributeColor(context, R.attr.livechat_dialog_actionbar_color)
        )
        // The typeface is set in the show listener because the dialog buttons only exist once the
        // dialog is shown.
        alertDialog.getButton(-1).typeface = AppPreferences.getTypeface()
    }

    private fun showEndChatConfirmation() {
        val message = getString(R.string.livechat_messages_endchat_confirmation)
        val fcs = ForegroundColorSpan(
            ColorUtils.getAttributeColor(
                context,
                android.R.attr.textColorPrimary
            )
        )
        val ssb = SpannableStringBuilder(message)
        // The span covers the whole message so the text uses the theme's primary text color.
        ssb.setSpan(fcs, 0, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val fragmentActivity = activity
        val this_builder = if (fragmentActivity != null) ChatQueueHelper.createAlertDialogBuilder(
            fragmentActivity
        ) else null
        this_builder?.setMessage(ssb)
        this_builder?.setPositiveButton(R.string.livechat_chat_end_chat) { dialog, which ->
            confirmEndChat(dialog, which)
        }
        this_builder?.setNegativeButton(
            R.string.livechat_chat_rate_cancel
        ) { dialog, which -> onEndChatCancelled(dialog, which) }
        val this_dialog = this_builder?.create()
        this_dialog?.let { alertDialog ->
            alertDialog.setOnShowListener { dialog -> styleEndChatDialog(alertDialog, dialog) }
        }
        this_dialog?.show()
        val textView = this_dialog?.findViewById<View>(android.R.id.message) as TextView?
        textView?.typeface = AppPreferences.getTypeface()
    }

    private fun transferToDepartmentOnClick(
        department: ChatAgent,
        dialog: DialogInterface,
        which: Int
    ) {
        resetChatView()
        onDepartmentSelected(department)
    }
}
