package app.chat2

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseChatFragment
import common.StringUtils
import concurrency.AppScopes
import handlers.MessageHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ChatActionListener
import listeners.ChatMessageListener
import listeners.CountdownListener
import listeners.DepartmentListener
import listeners.FileClickListener
import listeners.MessageClickListener
import app.state.Chat
import prefs.AppPreferences
import app.livechat.R
import triggers.TriggerWaitState
import app.chat3.ColorUtils
import utils.PermissionUtils
import utils.Settings
import utils.ThemeUtils
import views.BottomViewHolder
import views.ChatCloseTimer
import views.ChatCountdownTimer
import views.ChatViewHolder

class ChatFragment : BaseChatFragment(), View.OnClickListener, TextWatcher, ChatMessageListener,
    ChatActionListener, View.OnTouchListener, MessageClickListener, DepartmentListener,
    FileClickListener, CountdownListener {

    private var chatId: String? = null
    private var conversationId: String? = null
    private var coroutineJob: Job? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    private var hasPendingUpdate = false
    private var pendingTime: Long? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private var layoutManager: LinearLayoutManager? = null
    private var currentChat: Chat? = null
    private var attachmentView: ChatCountdownTimer? = null
    private var chatCloseTimer: ChatCloseTimer? = null
    private var bottomViewHolder: BottomViewHolder? = null

    companion object {
    }

    private fun openProductSite(view: View) {
        Settings.openUrl("https://sdk-website.example/")
    }

    private fun onDialogShown(alertDialog: AlertDialog, dialogInterface: DialogInterface) {
        val negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val buttonColorAttr = R.attr.dialogButtonTextColor
        negativeButton.setTextColor(ThemeUtils.getAttributeColor(context, buttonColorAttr))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ThemeUtils.getAttributeColor(context, buttonColorAttr))
    }

    private fun submitTextMessage(text: String, shouldOffline: Boolean = false) {
        // Nothing is submitted when the message list is null or empty, since the launch only runs
        // with a last message.
        chatViewModel.messagesState.value?.let {
            val lastMessage = it.lastOrNull()

            lastMessage?.let {
                it.meta?.chatId
                mainThreadCoroutineScope.launch {
                    onTextInputSubmit(text, shouldOffline)
                }
            }
        }
    }

    private fun initChatScreen() {
        val isChatConnected = AppPreferences.isConnected()
        AppPreferences.updateConnectionState(
            isChatConnected,
            if (StringUtils.isNotNull(currentChat)) currentChat?.chatId else "temp_chid"
        )
        updateTitle()
        initializeViews()
        // Views are initialized before observers so that observer callbacks find them ready.
        initializeObservers()
        updateSendButton()
        updateViewState()
        handleConnectedToBannerVisibility()
    }

    private fun onPermissionDialogDismissed(dialogInterface: DialogInterface) {
        // A dismissed permission dialog is routed through onActivityResult with request 305 and
        // result 0.
        onActivityResult(305, 0, null)
    }

    private fun handleConnectedToBannerVisibility(forceShow: Boolean = false, name: String? = null) {
        // When a banner cycle is already running, neither forceShow nor the hide branch applies;
        // the name is refreshed in place and the running cycle hides the banner itself.
        if (!hasPendingUpdate) {
            if (forceShow) {
                mainThreadCoroutineScope.launch {
                    val chatAgentRequestHeaderLayout =
                        chatViewHolder.connectedBannerLayout
                    (name ?: currentChat?.attenderName)?.let { chatViewHolder.setConnectedToName(it) }
                    // Set before the animation starts so that a second call during the 4.3 seconds
                    // only updates the name instead of launching another overlapping banner cycle.
                    hasPendingUpdate = true
                    chatAgentRequestHeaderLayout.visibility = View.VISIBLE
                    bannerEnterAnimation.value?.let {
                        chatAgentRequestHeaderLayout.startAnimation(
                            it
                        )
                    }
                    // The banner stays fully visible for 4000 ms, then the exit animation gets 300
                    // ms before the layout is hidden, so one forced show lasts about 4.3 seconds.
                    delay(4000)
                    bannerExitAnimation.value?.let {
                        chatAgentRequestHeaderLayout.startAnimation(
                            it
                        )
                    }
                    delay(300)
                    chatAgentRequestHeaderLayout.visibility = View.GONE
                    hasPendingUpdate = false
                }
            } else {
                val chatAgentRequestHeaderLayout = chatViewHolder.connectedBannerLayout
                chatAgentRequestHeaderLayout.visibility = View.GONE
            }
        } else {
            (name ?: currentChat?.attenderName)?.let { chatViewHolder.setConnectedToName(it) }
        }
    }

    private fun onScanCompleted(path: String, uri: Uri) {}

    private fun verifyPermissionAndOpenFilePicker() {
        mainThreadCoroutineScope.launch {
            // The file picker opens when there is no activity or the storage permission is already
            // granted; otherwise the user is first asked for permission under request code 301.
            if (StringUtils.isNotNull(activity) && ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (PermissionUtils.shouldShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    val requestDialog = PermissionUtils.createPermissionDialog(
                        activity,
                        301,
                        activity?.getString(R.string.storage_permission_message)
                    )
                    // Dismissing the rationale dialog is reported as result code 0 for request
                    // 301, so the caller sees it as a cancelled pick.
                    requestDialog.setOnDismissListener { onActivityResult(301, 0, null) }

                } else {
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        301
                    )
                }
            } else {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                try {
                    withContext(Dispatchers.IO) {
                        startActivityForResult(intent, 301)
                    }
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        "Please install a File Manager.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun readMessageInServerIfPossible() {
        AppScopes.getBackgroundScope().launch {
            val messageList = chatViewModel.messagesState.value

            // First message from someone else that is neither read nor from a bot
            val lastUnReadMessage = messageList?.firstOrNull { msg ->
                msg != null
                        && msg.sender != Settings.getCurrentUserId()
                        && msg.readStatus != true
                        && !msg.isBot()
                        && StringUtils.isNotNull(msg.uniqueId)
                        && msg.uniqueId.contains("_")
            }
            // A read receipt is sent only for a chat with status 2 and a room id, and only while
            // connected; the `!!` below rely on these checks having passed.
            val isChatValid = StringUtils.isNotNull(lastUnReadMessage)
                    && StringUtils.isNotNull(currentChat)
                    && currentChat?.status == 2
                    && StringUtils.isNotNull(currentChat?.roomId)

            if (isChatValid && AppPreferences.isConnected()) {
                chatViewModel.readMessage(
                    currentChat?.roomId!!,
                    lastUnReadMessage!!.uniqueId
                )
            }
        }
    }

    private suspend fun waitForTriggerIfNeeded() {
        Settings.log("Waiting for trigger in ChatFragment ${TriggerWaitState.waitingChatDetails} ${TriggerWaitState.previousWaitingChatDetails}")

        // With no waiting details in either slot, the fragment only loads a triggered chat when
        // its arguments carry a "bot_id", and never starts the timeout job.
        if ((TriggerWaitState.waitingChatDetails ?: TriggerWaitState.previousWaitingChatDetails) == null) {
            val currentWaitingChatDetails = arguments
            if (currentWaitingChatDetails != null && currentWaitingChatDetails.getString("bot_id") != null) {
                loadTriggeredChat()
            }
            return
        }
        // The two slots are mirrored so both hold the same details; the completion handler later
        // clears only waitingChatDetails, leaving previousWaitingChatDetails set.
        if (TriggerWaitState.waitingChatDetails == null) {
            TriggerWaitState.waitingChatDetails = TriggerWaitState.previousWaitingChatDetails
        } else if (TriggerWaitState.previousWaitingChatDetails == null) {
            TriggerWaitState.previousWaitingChatDetails = TriggerWaitState.waitingChatDetails
        }
        AppScopes.JobRegistry.register(mainThreadCoroutineScope.launch { })
        coroutineJob = mainThreadCoroutineScope.launch {
            Settings.log("Waiting for trigger with delay")
            // After 5 seconds without cancellation the wait counts as timed out: the bot's trigger
            // state is marked Delayed and input is re-enabled.
            delay(5000)
            Settings.log("Waiting for trigger - delayed")
            chatViewModel.logDebugInfo(
                "type" to "bot_trigger_waiting_timed_out",
                "bot_id" to TriggerWaitState.waitingChatDetails?.botId,
                "bot_name" to TriggerWaitState.waitingChatDetails?.botName
            )
            TriggerWaitState.waitingChatDetails?.let {
                it.botId?.let { it1 ->
                    MessageHandler.updateTriggerState(
                        it1,
                        MessageHandler.TriggerType.Delayed,
                        MessageHandler.getTriggerState(it1)
                    )
                }
            }
            Settings.log("Waiting for trigger in ChatFragment currentBot Nullified 2")
            chatViewHolder.sendButton?.isEnabled = true
            chatViewHolder.inputContainer.alpha = 1f
        }
        coroutineJob?.invokeOnCompletion { throwable ->
            Settings.log("Waiting for trigger in ChatFragment invokeOnCompletion $throwable")
            // A null throwable means the delay ran to completion rather than being cancelled, so
            // the timeout toast appears only when the wait actually expired and a bot id is still
            // present.
            if (throwable == null && StringUtils.isNotNull(TriggerWaitState.waitingChatDetails?.botId)) {
                ColorUtils.showToast(R.string.bot_trigger_timeout_message, 0)
            }
            // Cleared on both timeout and cancellation, so a later call falls back to
            // previousWaitingChatDetails.
            TriggerWaitState.waitingChatDetails = null
            if (StringUtils.isNull(currentChat)) {
                updateMessages(emptyList(), false)
            }
        }
        // Without a current chat the message list is emptied right away, and again when the wait
        // job finishes.
        if (StringUtils.isNull(currentChat)) {
            updateMessages(emptyList(), false)
        }
    }

    private fun startCountdownTimer(
        i: Long,
        event: Int
    ) {
        // Non-positive remaining time starts no timer and leaves any running one untouched.
        if (Settings.getRemainingSeconds(
                i,
                event
            ) > 0
        ) {
            // The previous timer is cancelled before replacement so two timers never tick against
            // the same listener.
            if (StringUtils.isNotNull(attachmentView)) {
                attachmentView?.cancel()
            }
            run {
                // Remaining seconds become milliseconds with a 1000 ms tick, e.g. 30 seconds gives
                // a 30000 ms timer firing 30 ticks.
                attachmentView = ChatCountdownTimer(
                    (Settings.getRemainingSeconds(
                        i,
                        event
                    ) * 1000),
                    1000L
                ).also { it.setListener(this@ChatFragment) }
            }
            attachmentView?.start()
        }
    }

}
