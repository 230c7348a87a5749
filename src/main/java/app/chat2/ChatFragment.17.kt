package app.chat2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapters.AttachmentOptionsAdapter

import base.BaseFragment

import bb.q1_2

import common.ValidationUtil

import config.SdkConfig

import app.pex.ConnectionState

import core.ConnectionHelper
import core.SdkState

import listeners.ChatActionListener
import listeners.ChatEventListener
import listeners.ChatListener
import listeners.ChatTimerListener
import listeners.DepartmentListener
import listeners.FileUploadListener

import app.state.Chat
import models.MenuOption

import reply.ReplyManager

import app.livechat.R

import ui.DialogHelper

import utils.AudioPlayer
import utils.AudioRecorder
import utils.ChatStore
import utils.ChatUtil
import utils.DepartmentUtil
import utils.DeviceUtil
import utils.FileUtil
import utils.PermissionUtil
import utils.ThemeUtil

import views.ChatCloseTimer
import views.ChatViewHolder
import views.QueueTimer
import views.WaitingTimer

import java.io.File
import kotlin.math.abs

class ChatFragment : BaseFragment(), View.OnClickListener, TextWatcher, ChatListener, ChatEventListener,
    View.OnTouchListener, ChatTimerListener, DepartmentListener, FileUploadListener, ChatActionListener {
    private val BOT_CHAT: Int = 4

    private var pendingMessage: String? = null
    private var conversationId: String? = null
    private var queuePosition: Int = 0
    private lateinit var chatViewHolder: ChatViewHolder
    private var chatAdapter: ChatAdapter? = null
    private var salesIQChat: Chat? = null
    private var coroutineJob: q1_2? = null
    private var isTyping: Boolean = false
    private var isAttached: Boolean = false
    private var actionBar: ActionBar? = null
    private var audioRecorder: AudioRecorder? = null
    private var swipeWidth: Int = 0
    private var initHandler: Handler? = null
    private var draftText: String = ""
    private var attachmentUri: Uri? = null
    private var activeDialog: AlertDialog? = null
    private var chatCloseTimer: ChatCloseTimer? = null
    private var waitingTimer: WaitingTimer? = null
    private var queueTimer: QueueTimer? = null

    private val bCharacter32: Char = ' '

    companion object

    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Every message on this handler reloads the messages, whatever its what code.
            refreshMessages(this@ChatFragment)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (ValidationUtil.isValid(activity)) {
                    activity?.onBackPressed()
                }
                return true
            }

            R.id.menu_chat_title -> {
                return true
            }

            // Menu item 2 ends the chat, and only when a chat could be found.
            2 -> {

                // The chat is looked up from the arguments, preferring "convID" over "chid".
                if (salesIQChat == null) {
                    val cnvId =
                        if (ValidationUtil.isValid(arguments)) arguments?.getString("chid", null) else null
                    val conversation_id =
                        if (ValidationUtil.isValid(arguments)) arguments?.getString("convID", null) else null
                    salesIQChat =
                        if (ValidationUtil.isValid(conversation_id)) ChatUtil.getChatByConversationId(conversation_id) else ChatUtil.getChat(
                            cnvId
                        )
                }

                if (ValidationUtil.isValid(salesIQChat)) {
                    endChat()
                }
                return true
            }

            // Menu item 1 closes the chat without looking it up.
            1 -> {

                closeChat()
                return true
            }

            else -> {}
        }
        return false
    }

    override fun openChat(chatId: String) {
        // If there is no chat under this id, the temporary chats are tried as fallbacks, in the
        // order shown.
        salesIQChat = ChatUtil.getChat(chatId)
        if (salesIQChat == null) {
            salesIQChat = ChatUtil.getChat("temp_chid")
        }
        if (salesIQChat == null) {
            salesIQChat = ChatUtil.getChat("trigger_temp_chid")
        }
        if (!ValidationUtil.isValid(salesIQChat)) {
            return
        }
        val department = DepartmentUtil.getDepartment(salesIQChat?.departmentId)
        // Status 7 chats only have their messages shown.
        if (salesIQChat?.status == 7) {
            showChatMessages(salesIQChat, ChatUtil.getMessageLimit())
        } else if (!department.isOnline && ChatUtil.getWaitingTime() > 0) {
            startWaitingTimer(salesIQChat!!.chid)
        } else {
            // Chats with a real id reopen as they are. Temporary ids go through
            // openChatWithMessage with their last message.
            if (ValidationUtil.isValid(salesIQChat?.chid) && !salesIQChat?.chid.equals(
                    "temp_chid", true
                ) && !salesIQChat?.chid.equals(
                    "trigger_temp_chid", true
                )
            ) {
                openExistingChat(salesIQChat)
                return
            }
            openChatWithMessage(
                salesIQChat,
                chatViewModel.getLastMessage(salesIQChat!!.chid),
                false
            )
        }

    }

    fun retryCurrentChat() {
        showChatMessages(salesIQChat, ChatUtil.getMessageLimit())
    }

    override fun o1() {
        super.o1()
        // The draft is saved before sendTypedMessage(), and the timers are cancelled so none fires
        // after this point.
        ChatUtil.saveDraft(chatViewHolder.messageInput)
        SdkState.setChatActive(false, "temp_chid")
        queueTimer?.cancel()
        chatCloseTimer?.cancel()
        waitingTimer?.cancel()
        sendTypedMessage()
        AudioPlayer.release()
    }

    override fun onClick(v: View) {
        if (v === chatViewHolder.attachButton) {
            if (ChatUtil.isAttachmentEnabled()) {
                val dialogBuilder = activity?.let { DialogHelper.getBuilder(it) }
                val dialogAdapter = AttachmentOptionsAdapter()
                if (ChatUtil.isCameraEnabled() && !SdkConfig.isCameraRestricted) {
                    dialogAdapter.addOption(MenuOption(getString(R.string.attachment_camera), R.drawable.ic_attachment_camera))
                }

                dialogAdapter.addOption(MenuOption(getString(R.string.attachment_gallery), R.drawable.ic_attachment_gallery))

                if (ChatUtil.isFileSharingEnabled()) {
                    dialogAdapter.addOption(MenuOption(getString(R.string.attachment_file), R.drawable.ic_attachment_file))
                }

                val recyclerOptions = RecyclerView(requireContext())
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                recyclerOptions.layoutParams = params
                recyclerOptions.layoutManager = LinearLayoutManager(requireContext())
                recyclerOptions.adapter = dialogAdapter
                dialogBuilder?.setView(recyclerOptions)
                dialogAdapter.setOnItemClickListener { position ->
                    onAttachmentOptionSelected(dialogAdapter, this, position)
                }

                activeDialog = dialogBuilder?.create()
                activeDialog?.show()
            }
        } else if (v === chatViewHolder.sendButton) {
            ReplyManager.setRepliedMessage(null)

            // Drops every character up to and including a space from both ends of the input.
            var inputText = chatViewHolder.messageInput.text.toString()
            var startPos = 0
            var endPos = inputText.length-1
            var gotStart = false
            while(startPos<=endPos){
                val curChar = inputText[if (!gotStart) startPos else endPos]
                // Any character whose code is at or below a space counts as trimmable, so tabs,
                // newlines and other control characters are dropped too. For example, "\t hi \n"
                // becomes "hi".
                val startChar = (curChar.toInt() - bCharacter32.toInt()) <= 0
                if (!gotStart) {
                    if (startChar) startPos++ else gotStart = true
                } else {
                    if (startChar) endPos-- else break
                }

            }
            // If the input is all blanks, the loop leaves startPos at endPos + 1, so this gives an
            // empty string. For "   ", startPos ends at 3 and endPos at 2, so the result is
            // substring(3, 3). Empty input gives substring(0, 0).
            inputText = inputText.subSequence(startPos, endPos+1).toString()

            val len = inputText.length
            if (len == 0) {
                return
            }



            val conversationId = ChatStore.getConversation()
            val chatID = ChatStore.getChatSession()

            // Setup is still pending when neither a chat session nor a conversation is stored, or
            // when either one is invalid.
            val isInitPending =
                (chatID == null && conversationId == null) ||
                        ChatUtil.isChatSessionInvalid(chatID) || ChatUtil.isConversationInvalid(
                    conversationId
                )
            // When setup is pending and a pre-chat form is enabled, the first message starts the
            // chat, after consent if that is required.
            if (ChatUtil.isPreChatFormEnabled() && isInitPending) {
                if (ChatUtil.isConsentRequired()) {
                    showConsentDialog(inputText,DialogInterface.OnClickListener { dialogInterface, i ->
                        onConsentDialogClick(
                            this@ChatFragment,
                            inputText,
                            dialogInterface,
                            i
                        )
                    })

                } else {
                    initiateChat(inputText)
                }
            } else {
                sendMessage(inputText)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayout()
        // The adapter is rebound so items lay out again for the new configuration.
        chatAdapter?.notifyDataSetChanged()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateInputState(false)
        if (ConnectionState.getStatus() != ConnectionState.Status.CONNECTED) {
            ConnectionHelper.reconnect()
        } else if (ValidationUtil.isValid(salesIQChat) && salesIQChat?.status == 2 && draftText.isEmpty() && ValidationUtil.isValid(initHandler)) {
            // Any queued message 0 is removed first, so at most one refresh is pending however
            // fast the user types.
            initHandler?.removeMessages(0)
            initHandler?.sendEmptyMessage(0)
        }
    }

    override fun onTick(i: Int) {
        // The countdown is shown only while the chat has a non-zero timer state.
        if (!ValidationUtil.isValid(salesIQChat) || salesIQChat?.timerState == 0) {
            return
        }
        // 0 is View.VISIBLE.
        chatViewHolder.timerLayout.visibility = 0
        val message = resources.getString(R.string.chat_messages_endchattimer)
        // The span starts where the placeholder sits in the unformatted text and runs for as many
        // characters as the number has. For "Ends in %1$s s" with i = 15, start is 8 and end is
        // 10, which colours "15".
        val start = message.indexOf("%1\$s")
        val end = (start + i.toString().length)
        val resultString = SpannableString(String.format(message, i.toString()))
        resultString.setSpan(
            ForegroundColorSpan(Color.parseColor("#D6473F")),
            start,
            end,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        chatViewHolder.timerText.text = resultString
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val isInputBlank = isInputBlank()
        if (isInputBlank) {
            when (event.action) {
                // Action 0 is ACTION_DOWN, which starts recording.
                0 -> {
                    if (ValidationUtil.isValid(activity) && ContextCompat.checkSelfPermission(
                            requireActivity(),
                            "android.permission.RECORD_AUDIO"
                        ) != 0
                    ) {

                        // Once the permission is marked denied, a dialog is shown instead of the
                        // system prompt. Both paths use request code 305.
                        if (PermissionUtil.isPermissionDenied("android.permission.RECORD_AUDIO")) {
                            PermissionUtil.showPermissionDialog(
                                activity,
                                305,
                                resources.getString(R.string.record_audio_permission_message)
                            ).setOnDismissListener { di -> onDialogDismissed(this, di) }
                        } else {
                            ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf("android.permission.RECORD_AUDIO"),
                                305
                            )
                        }
                        // The press is consumed without starting a recording while the permission
                        // is missing.
                        return true
                    }
                    chatViewHolder.recordingView.visibility = 0
                    chatViewHolder.recordIcon.setColorFilter(
                        ThemeUtil.getColor(
                            chatViewHolder.recordIcon.context,
                            R.attr.record_icon_active_color
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                    chatViewHolder.inputLayout.setVisibility(View.INVISIBLE)
                    // The press x is kept as the origin for measuring swipe distance.
                    queuePosition = event.rawX.toInt()
                    // Swiping a quarter of the screen width cancels the recording.
                    swipeWidth = SdkState.getScreenWidth()/4

                    startRecording()
                }

                // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL, and both finish the recording.
                1, 3 -> {
                    // isAttached is read before stopRecording(), so the check below uses the value
                    // from while recording.
                    val z = isAttached
                    stopRecording()
                    // Recordings shorter than one second are dropped without uploading.
                    if (z && getElapsedSeconds() >= 1) {
                        // In a bot chat the voice note is discarded and the UI is reset instead of
                        // uploading.
                        if (ValidationUtil.isValid(salesIQChat) && salesIQChat?.status == BOT_CHAT) {
                            resetChatViewState()
                            resetQueueState()
                            return true
                        }

                        val file: File?
                        if (ValidationUtil.isValid(attachmentUri?.getPath())) {
                            file = File(attachmentUri?.getPath())
                            MediaScannerConnection.scanFile(
                                activity,
                                arrayOf(file.absolutePath),
                                null,
                                MediaScannerConnection.OnScanCompletedListener { path: String?, uri: Uri? ->
                                    onFileUriPicked(
                                        path,
                                        uri
                                    )
                                })
                        } else {
                            file = null
                        }

                        val displayName = DeviceUtil.FileInfo.getDisplayName(attachmentUri)
                        val fileName = FileUtil.getFileName(attachmentUri)
                        // The upload name is the file name cut at its last "_" with ".mp3" added.
                        // For example, "voice_7" becomes "voice.mp3", and a name with no "_" is
                        // kept whole.
                        val separatorIndex = fileName.lastIndexOf("_")
                        val substring2 =
                            fileName.substring(0, if (separatorIndex < 0) fileName.length else separatorIndex)
                        val mp3FileName = "$substring2.mp3"
                        try {
                            val timeStamp = ConnectionHelper.getServerTime()
                            val letPath: File? = if (file != null) {
                                // The recording is renamed to its base name up to the last "_",
                                // then "_", the server time and ".mp3". For example,
                                // "/d/voice_7.m4a" with timeStamp 5000 becomes
                                // "/d/voice_5000.mp3". A name with no "_" keeps its whole base
                                // name.
                                val nameIndex = file.nameWithoutExtension.lastIndexOf("_")
                                File(
                                    file.getParentFile()?.getAbsolutePath() + '/' + file.nameWithoutExtension
                                        .substring(
                                            0,
                                            if (nameIndex < 0) file.nameWithoutExtension.length else nameIndex
                                        ) + '_' + timeStamp + ".mp3"
                                )
                            } else null
                            letPath?.createNewFile()
                            if (ValidationUtil.isValid(letPath) && file != null && file.exists()) {
                                file.renameTo(letPath)
                            }
                            uploadFile(
                                null,
                                letPath,
                                displayName,
                                letPath?.length() ?: 0L,
                                mp3FileName,
                                timeStamp,
                                true
                            )
                        } catch (e: Exception) {
                            ChatUtil.log(e)
                        }
                    }
                    resetQueueState()
                    resetChatViewState()
                }

                // Action 2 is ACTION_MOVE, which tracks the slide-to-cancel gesture.
                2 -> {

                    if (ValidationUtil.isValid(audioRecorder)) {
                        // The slide state depends only on whether the fractional part of rawX is
                        // above 0.5.
                        if ((event.rawX - event.rawX.toInt()) > 0.5) {
                            audioRecorder?.updateSlideState(false)
                        } else {
                            audioRecorder?.updateSlideState(true)
                        }
                    }
                    // A positive value means the finger has moved left of where the press started.
                    val i = (queuePosition - event.rawX).toInt()
                    val isRTL = DeviceUtil.isRtl()
                    // In RTL this gate passes only when i < 0, and the branch inside needs i > 0.
                    // So in RTL the layout always falls through to the reset below.
                    if ((isRTL && i < 0) || !isRTL) {
                        if (i > 0) {
                            chatViewHolder.recordingLayout.x = -i.toFloat()
                            // The factor is 1 at the press point and drops to 0 at swipeWidth. For
                            // example, with a 1080 px screen swipeWidth is 270, and i = 135 gives
                            // alpha 0.5.
                            val translationFactor: Float =
                                (swipeWidth - abs(i)).toFloat() / swipeWidth
                            // Until the swipe reaches a quarter of the screen, and outside bot
                            // chats, only the fade is applied. Past that point, or in a bot chat,
                            // the recording is cancelled.
                            if (!(translationFactor <= 0f) && !(ValidationUtil.isValid(salesIQChat) && salesIQChat?.status == BOT_CHAT)) {
                                chatViewHolder.recordingLayout.alpha = translationFactor
                                return true
                            }
                            if (isAttached) {
                                try {
                                    if (ValidationUtil.isValid(activity)) {
                                        if (Build.VERSION.SDK_INT >= 26) {
                                            (activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                                                VibrationEffect.createOneShot(150, 10)
                                            )
                                        } else {
                                            (activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                                                150
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    ChatUtil.log(e)
                                }
                                stopRecording()
                                resetQueueState()
                                // This is a synthetic ACTION_UP (1) at 0,0, sent to the send
                                // button so it runs its release handling.
                                val fakeEvent = MotionEvent.obtain(
                                    SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis() + 100,
                                    1,
                                    0F,
                                    0F,
                                    0
                                )
                                chatViewHolder.sendButton.dispatchTouchEvent(fakeEvent)
                                return true
                            }
                            return true
                        }
                    }
                    chatViewHolder.recordingLayout.x = 0F
                    chatViewHolder.recordingLayout.alpha = 1F
                    return true
                }

                else -> return true
            }
            return true
        }
        // When there is text in the input, the touch is not consumed, so the normal send click
        // handles it.
        return false
    }

    fun clearPendingMessage() {
        pendingMessage = null
    }

    override fun onRequestPermissionsResult(
        i: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (i) {
            301 -> {
                // A grantResults value of 0 means the permission was granted. This branch assumes
                // grantResults is at least as long as permissions.
                if (!permissions.isEmpty() && permissions[0].equals(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        true
                    ) && grantResults[0] == 0
                ) {
                    val intent = Intent("android.intent.action.GET_CONTENT")
                    intent.type = "*/*"
                    intent.addCategory("android.intent.category.OPENABLE")
                    try {
                        activity?.startActivityForResult(
                            Intent.createChooser(
                                intent,
                                "Select a File to Upload"
                            ), 0
                        )
                        return
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            activity,
                            "Please install a File Manager.",
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                } else if (shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")) {
                    return
                }
                PermissionUtil.setPermissionDenied("android.permission.READ_EXTERNAL_STORAGE")
            }

            302 -> {
                if (!permissions.isEmpty() && permissions[0].equals(
                        "android.permission.CAMERA",
                        true
                    ) && grantResults[0] == 0
                ) {
                    takePicture()
                    return
                } else if (shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                    return
                }
                PermissionUtil.setPermissionDenied("android.permission.CAMERA")
            }
        }
    }
}
