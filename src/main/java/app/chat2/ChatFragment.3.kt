package app.chat2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.callbacks.ChatAction
import app.callbacks.ChatCallback
import app.callbacks.ChatEventListener
import app.callbacks.ItemClickHandler
import app.callbacks.ItemListener
import app.callbacks.ViewCallback
import app.chat3.ChatBinding
import app.chat3.ChatPrefs
import app.chat3.FileNameResolver
import app.chat3.Settings
import app.conversations.ConversationsUtil
import app.core.TimeUtils
import app.dialog.ArticlesBaseFragment
import app.pex.PexManager
import app.livechat.StringIds
import app.state.Chat
import app.util.StreamUtils
import app.viewholder.ChatViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Chat screen fragment that serves as its own listener for clicks, touches, text changes and chat
 * events, so it adds and removes itself as the message box's TextWatcher as the chat state
 * changes.
 */
class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher, ChatCallback, ItemClickHandler, View.OnTouchListener, ItemListener, ChatEventListener, ViewCallback, ChatAction {

    private var audioRecorder: ChatBinding? = null
    private var attachmentUri: Uri? = null
    private var isAttached = false
    private var lastMessageTime: Long = 0L
    private var pendingCount = 0
    private var isTyping = false
    private var typingHandler: TypingHandler? = null
    private var job: Job? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    private var pendingTime: Long? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private var salesIQChat: Chat? = null
    private var actionBar: ActionBar? = null
    private var currentText = ""
    private var consentPending = false

    companion object

    /**
     * Any message posted to this handler, whatever its contents, triggers refreshMessages on the
     * main thread.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    private fun startRecording() {
        isAttached = true
        startTimer()
        // The start time names the file and is read back with !! below, so it must be set before
        // the name is built.
        pendingTime = TimeUtils.nowMillis()
        var recordingName = "${pendingTime}.mp3"
        // With a visitor name, the file gets a readable name built from the start time
        if (StreamUtils.isPresent(salesIQChat?.visitorName)) {
            // The pattern quotes the timestamp and ".mp3" as literal text, so the name stays
            // unique even when two recordings share a second. Example:
            // "Voice_message-20240105-03_07_09PM_1704467229000.mp3".
            val sdf: DateFormat = SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'_${pendingTime}.mp3'", Locale.ENGLISH)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = pendingTime!!
            recordingName = "Voice_message-${sdf.format(calendar.time)}"
        }
        val recordedFile = File(FileNameResolver.storageDir.path, recordingName)
        // An existing file with the same name is reused, not replaced. A failed create is only
        // reported, and recording still goes on with that path.
        if (!recordedFile.exists()) {
            try {
                recordedFile.createNewFile()
            } catch (e: IOException) {
                Settings.reportError(e)
            }
        }
        // The attachment URI is kept so the recording can be sent once it is stopped.
        attachmentUri = Uri.fromFile(recordedFile)
        audioRecorder = ChatBinding.create(chatViewHolder.recordingView, activity)
        audioRecorder?.setOutputFile(recordedFile.absolutePath)
        audioRecorder?.prepare()
        audioRecorder?.setSaveEnabled(true)
        audioRecorder?.start()
    }

    private fun updateViewState() {
        // Statuses 4 and 3 are the only ones where the consent banner can appear. Every other
        // status, or a missing chat, takes the normal input path below.
        if (StreamUtils.isPresent(salesIQChat) && (salesIQChat?.status == 4 || salesIQChat?.status == 3)) {
            if (consentPending) {
                chatViewHolder.inputLayout.visibility = View.GONE
                chatViewHolder.bannerLayout.visibility = View.GONE
                // The listener is removed so text changes are not handled while input is hidden
                // for consent. The accept handler adds it back.
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                Settings.hideView(chatViewHolder.inputLayout)
            }
            if (Settings.isChatEnabled() && !Settings.isBotOnly() && consentPending) {
                chatViewHolder.consentLayout.visibility = View.VISIBLE
                chatViewHolder.consentAcceptButton.setOnClickListener { view ->
                    consentPending = false
                    // Accepting consent reconnects only when the connection is not already up.
                    if (PexManager.state != PexManager.ConnectionState.CONNECTED) {
                        TimeUtils.reconnect()
                    }
                    chatViewHolder.consentLayout.visibility = View.GONE
                    actionBar?.A(StringIds.chatTitle)
                    chatViewHolder.inputLayout.visibility = View.VISIBLE
                    chatViewHolder.sendButton.visibility = View.VISIBLE
                    chatViewHolder.sendButton.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                    chatViewHolder.msgEditText.addTextChangedListener(this)
                    chatViewHolder.msgEditText.setHint(StringIds.hintTypeMessage)
                    updateSendButton(true)
                    refreshInputViews()
                    chatViewHolder.msgEditText.requestFocus()
                    Settings.showKeyboard(chatViewHolder.msgEditText)
                }
            } else {
                chatViewHolder.consentLayout.visibility = View.GONE
            }
        } else {
            chatViewHolder.consentLayout.visibility = View.GONE
            // While a recording is in progress, the input row is left as the recorder set it.
            if (!isAttached) {
                chatViewHolder.inputLayout.visibility = View.VISIBLE
                chatViewHolder.bannerLayout.visibility = View.GONE
                chatViewHolder.sendButton.visibility = View.VISIBLE
            }
            if (isAwaitingAgent()) {
                Settings.hideView(chatViewHolder.inputLayout)
                // A dimmed send button and a disabled message box show that typing is blocked
                // while the chat waits for an agent.
                chatViewHolder.sendButton.alpha = 0.38f
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.isEnabled = false
                updateSendButton(true)
                chatViewModel.fetchLastMessage(salesIQChat!!.convID) { message ->
                    if (StreamUtils.isPresent(message?.meta)) {
                        // The match on "pending" ignores case. On a match the draft is cleared and
                        // the pending hint is shown.
                        if ("pending".equals(message?.meta?.action, true)) {
                            updateQueueState()
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(StringIds.hintPending)
                        } else {
                            message?.meta?.handOffConfiguration
                            if (StreamUtils.isPresent(null)) {
                                message?.meta?.handOffConfiguration
                                if (StreamUtils.isPresent(null)) {
                                    updateQueueState()
                                    chatViewHolder.msgEditText.setText("")
                                    chatViewHolder.msgEditText.setHint(StringIds.hintQueued)
                                }
                            }
                        }
                    }
                    // Chat data is reloaded after every last-message result, including one with no
                    // meta.
                    reloadChatData()
                }
            } else {
                val waitingChatDetails = ConversationsUtil.getWaitingChatDetails()
                // A waiting chat that has a bot id keeps input disabled. The text listener is
                // still attached.
                if (waitingChatDetails?.botId != null) {
                    chatViewHolder.msgEditText?.isEnabled = false
                    chatViewHolder.sendButton?.alpha = 0.38f
                } else {
                    chatViewHolder.sendButton.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                }
                chatViewHolder.msgEditText.addTextChangedListener(this)
                // A saved draft is restored only when the chat is not in status 4.
                if (StreamUtils.isPresent(salesIQChat) && salesIQChat?.status != 4 && !salesIQChat?.text.isNullOrEmpty()) {
                    setInputText(chatViewHolder.msgEditText, salesIQChat?.text)
                }
                chatViewHolder.msgEditText.setHint(StringIds.hintTypeMessage)
                updateSendButton(false)
            }
            refreshInputViews()
        }
        // The help link is shown only with a network connection, and only for chats outside
        // statuses 4 and 3 or when there is no chat at all.
        if (StreamUtils.isPresent(salesIQChat) && salesIQChat?.status != 4 && salesIQChat?.status != 3 && Settings.isNetworkAvailable()) {
            chatViewHolder.helpLayout.visibility = View.VISIBLE
            chatViewHolder.helpButton.setOnClickListener { Settings.openUrl("https://sdk-home.example/") }
            if (StreamUtils.isPresent(chatViewHolder.messageList)) {
                chatViewHolder.messageList.i1(0)
            }
        } else if (salesIQChat == null && Settings.isNetworkAvailable()) {
            chatViewHolder.helpLayout.visibility = View.VISIBLE
            chatViewHolder.helpButton.setOnClickListener { Settings.openUrl("https://sdk-home.example/") }
            if (StreamUtils.isPresent(chatViewHolder.messageList)) {
                chatViewHolder.messageList.i1(0)
            }
        } else {
            chatViewHolder.helpLayout.visibility = View.GONE
        }
    }

    /**
     * Clearing typing state also drops any queued message 0 on the typing handler, so a late
     * typing callback cannot fire after a reset.
     */
    private fun resetTimer() {
        lastMessageTime = 0L
        isTyping = false
        typingHandler?.removeMessages(0)
    }

    /**
     * The timer is reset first. The recorder is then stopped, released and set to null, so calling
     * this again does nothing to it.
     */
    private fun stopRecording() {
        resetTimer()
        isAttached = false
        if (StreamUtils.isPresent(audioRecorder)) {
            audioRecorder?.stop()
            audioRecorder?.release()
            audioRecorder = null
        }
    }

    private fun takePicture() {
        mainThreadCoroutineScope.launch(Dispatchers.Main) {
            try {
                val cameraIntent = Intent("android.media.action.IMAGE_CAPTURE")
                val photoFile = FileNameResolver.fileFor("photo_${TimeUtils.nowMillis()}.jpg")
                // Any leftover file with the same name is deleted so the camera writes to an empty
                // file.
                if (photoFile.exists()) {
                    photoFile.delete()
                }
                photoFile.createNewFile()
                var photoUri = if (Build.VERSION.SDK_INT >= 24) {
                    cameraIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    // This assignment replaces the write flag set on the line above, so only read
                    // permission is left on the intent.
                    cameraIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    context?.let { FileProvider.getUriForFile(it, "${context?.packageName}.siqfileprovider", photoFile) }
                } else {
                    Uri.fromFile(photoFile)
                }
                // The URI is stored in prefs so the result handler can find the photo after the
                // camera activity returns with request code 1.
                ChatPrefs.cameraUri = photoUri
                cameraIntent.putExtra("output", photoUri)
                activity?.startActivityForResult(cameraIntent, 1)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, StringIds.noCameraApp, Toast.LENGTH_SHORT).show()
            } catch (e2: SecurityException) {
                // A SecurityException is treated as a missing camera permission, and permission is
                // requested only when CAMERA is not granted.
                if (StreamUtils.isPresent(activity) && ContextCompat.checkSelfPermission(requireContext(), "android.permission.CAMERA") != 0) {
                    requestCameraPermission()
                }
            } catch (e3: Exception) {
                Settings.reportError(e3)
            }
        }
    }
}
