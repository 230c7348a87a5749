/*
 * Runs the chat screen: it finds the current chat in the local store, shows its messages in a
 * reversed RecyclerView, and sends typed text, card replies, files, photos and voice notes down
 * paths picked by the chat's numeric status and by whether its id is still "temp_chid" or
 * "trigger_temp_chid". Message lists live in chatViewModel; its flows and "receivelivechat"
 * broadcasts end in refreshMessages, which redraws title, queue, input and list. Views change on
 * mainThreadCoroutineScope, made in onCreateView and cancelled in onDestroyView, while store and
 * file work moves to Dispatchers.IO. onCreateView must run first; onViewCreated then starts
 * initChat once per view.
 */
package app.chat2

import adapters.AttachmentOptionsAdapter
import adapters.DepartmentAdapter
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DialogAdapter
import app.callbacks.ChatAction
import app.callbacks.ChatMenuHandler
import app.callbacks.ConsentListener
import app.callbacks.ViewCallback
import app.chat.Message as ChatMessage
import app.chat.Message.MessageStatus
import app.chat.Message.MessageType
import app.chat3.ChatBinding
import app.chat3.ChatPrefs
import app.chat3.ChatQueueHelper
import app.chat3.ChatSession
import app.chat3.ChatUtils
import app.chat3.ColorUtils
import app.chat3.DepartmentUtils
import app.chat3.FileNameResolver
import app.chat3.PermissionHelper
import app.chat3.Settings
import app.chat3.TypefaceSpan
import app.chatholder.ChatItemViewHolder
import app.conversations.ConversationsUtil
import app.dialog.ArticlesBaseFragment
import app.dialog.ChatInfoFragment
import app.extensions.isNotNull
import app.form.PresenceTask
import app.form.TranscriptEmailTask
import app.form.VisitorConfigFetcher
import app.json.JsonParser
import app.listener.ChatViewListener
import app.listeners.ChatUpdateListener
import app.livechat.AttrIds
import app.livechat.DrawableRes
import app.livechat.IdRes
import app.livechat.LayoutRes
import app.livechat.R
import app.livechat.SalesIQ
import app.livechat.StringIds
import app.log.LogOptionsDialog
import app.pex.ConnectionState
import app.pex.MessageSender
import app.pex.PexManager
import app.prefs.AppPreferences
import app.state.Chat
import app.state.ChatAgent
import app.state.ChatViewState
import app.tasks.SendQuestionThread
import app.ui.UiUtils
import app.util.StreamUtils
import app.util.StringUtils
import app.util.StringUtils.isPresent
import app.util.TimeUtils
import app.util.isValid
import camera.CaptureState
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.operation.SalesIQApplicationManager
import com.zoho.livechat.android.provider.Contracts
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import concurrency.AppScopes
import config.ChatConfig
import config.SdkConfig
import dialogs.DepartmentPickerDialog
import dialogs.DialogUtils
import errors.ChatErrorCode
import extensions.isPresent
import flags.SessionFlags
import format.MessageFormatter
import handlers.MessageHandler
import holders.AttachmentViewHolder
import holders.BottomViewHolder
import holders.ChatViewHolder
import images.FileUrlResolver
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ActionListener
import listeners.AttachmentListener
import listeners.ChatActionListener
import listeners.ChatBannerListener
import listeners.ChatCallback
import listeners.ChatEventListener
import listeners.ChatInitListener
import listeners.ChatInputListener
import listeners.ChatListener
import listeners.ChatMessageListener
import listeners.ChatSessionListener
import listeners.ChatTimerListener
import listeners.CountdownListener
import listeners.DepartmentListener
import listeners.DepartmentSelectionListener
import listeners.FileClickListener
import listeners.FileUploadListener
import listeners.FormListener
import listeners.ItemClickHandler
import listeners.ItemListener
import listeners.MessageActionListener
import listeners.MessageClickListener
import listeners.MessageEventListener
import listeners.MessageListener
import listeners.MessageSendListener
import listeners.QueueListener
import listeners.QueueTimerListener
import listeners.TimerListener
import listeners.ViewActionListener
import models.MenuOption
import reply.ReplyManager
import request.CancelChatRequest
import request.EndChatRequest
import request.RatingRequest
import requests.ChatEndRequest
import requests.QuestionAnswerRequest
import tasks.ChatStatusTask
import android.view.ContextThemeWrapper
import utils.AudioPlayer
import utils.ChatState
import utils.ChatStore
import utils.ChatUtil
import utils.CommonUtil
import utils.DeviceUtil
import utils.FormSettings
import views.ChatCountdownTimer
import views.QueueTimer
import views.WaitingTimer

/**
 * Renders a chat conversation
 *
 * Chat screen fragment that serves as its own listener for clicks, touches, text changes and chat
 * events, so it adds and removes itself as the message box's TextWatcher as the chat state
 * changes.
 */
class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher, View.OnTouchListener,
    ItemClickHandler, ItemListener, ChatCallback, ChatActionListener, ChatInitListener, ChatMessageListener,
    ChatTimerListener, QueueTimerListener, QueueListener, ChatSessionListener, DepartmentListener,
    DepartmentSelectionListener, MessageClickListener, MessageActionListener, AttachmentListener, MessageListener,
    FormListener, MessageSendListener, ActionListener, ViewActionListener, FileClickListener, ChatInputListener,
    ChatBannerListener, ChatEventListener, ChatListener, ChatMenuHandler, ConsentListener {
    /**
     * Set in onCreateView from the inflated layout and read by the view updates; refreshMessages
     * checks ::chatViewHolder.isInitialized first, because flows and broadcasts can reach it when
     * no view holder exists yet, and any other read before onCreateView throws.
     */
    lateinit var chatViewHolder: ChatViewHolder
    /**
     * The voice-note recorder: startRecording creates and starts it, stopRecording stops, releases
     * and nulls it, so it is non-null only while a press on the blank send button is recording;
     * onTouch's ACTION_MOVE checks it before updating the slide state.
     */
    private var audioRecorder: ChatBinding? = null
    /**
     * File URI of the voice-note file startRecording created; onTouch reads its path on release to
     * find, rename and upload the recording, so it must be set before the press ends.
     */
    private var attachmentUri: Uri? = null
    /**
     * Start time in milliseconds of the current recording; TimerHandler subtracts it from the
     * clock to draw the elapsed time. resetTypingState sets it from System.currentTimeMillis() and
     * startRecording sets it again from TimeUtils.nowMillis(), whose value also names the
     * recording file.
     */
    private var pendingTime: Long = 0L
    /**
     * The chat this screen shows, or null before one exists. Many methods replace it from the
     * store by chid or conversation id, falling back to the chats stored under "temp_chid" and
     * then "trigger_temp_chid", so code should read it again after such a call rather than keep an
     * old copy.
     */
    var salesIQChat: Chat? = null
    /**
     * A quarter of the screen width in pixels, set on each ACTION_DOWN; a leftward slide of this
     * many pixels from the press point cancels the recording. On a 1080 px wide screen it is 270.
     */
    private var swipeWidth: Int = 0
    /**
     * True between startRecording and stopRecording. onTouch reads it before stopRecording to know
     * whether a recording ran, and updateViewState leaves the input row alone while it is true,
     * since onTouch made that row invisible for the recording.
     */
    private var isAttached: Boolean = false
    /**
     * The conversation id (convID) the screen works with; set from the arguments or the current
     * chat in onCreateView, from a new UUID when a chat is started here, and passed to
     * initializeRecyclerView to look the chat up.
     */
    private var conversationId: String? = null
    private var draftText: String = ""
    /**
     * Only read by updateReopenOption, which shows it as the hand-off banner's title when it is
     * not empty.
     */
    private var draftKey: String? = null
    /**
     * Counts 100 ms ticks of TimerHandler during a recording; resetTypingState and resetQueueState
     * set it to 0. getElapsedSeconds divides it by 10, and TimerHandler ends the recording once it
     * reaches maxDuration.
     */
    private var pendingCount: Int = 0
    /**
     * The chat's chid. updateMessages compares it with "temp_chid" to choose between the empty
     * view and the progress bar, and reloadChatData refreshes it from the store.
     */
    private var chatId: String? = null
    /**
     * True while the connected-to banner runs its show, wait and hide sequence;
     * handleConnectedToBannerVisibility then only updates the name instead of starting a second
     * sequence.
     */
    private var hasPendingUpdate: Boolean = false
    /**
     * Gates TimerHandler's ticking: resetTypingState sets it true and sends the first tick,
     * resetTimer sets it false, so the next tick that runs stops rescheduling itself.
     */
    private var isTyping: Boolean = false
    /**
     * Set by updateReopenOption when the first message of the list is a bot message that offers
     * hand-off to an operator; it decides whether the hand-off banner shows.
     */
    private var isRefreshing: Boolean = false
    /**
     * Set to true once ScrollListener asks the view model for more of the transcript.
     */
    private var autoRefreshEnabled: Boolean = false
    private var chatId2: String? = null
    /**
     * Holds the raw X position of the ACTION_DOWN that started a recording; onTouch's ACTION_MOVE
     * measures the slide-to-cancel distance from it. For a press at x = 900 and a finger now at x
     * = 760 the distance is 140.
     */
    private var queuePosition: Int = 0
    /**
     * Limit for pendingCount. At one tick every 100 ms, 3600 ticks are 360 seconds, after which
     * TimerHandler ends the recording with a synthetic ACTION_UP.
     */
    private val maxDuration = 3600
    /**
     * Drives the draft sender: created in initializeChatView; onTextChanged restarts it so the
     * typed text is sent at once and then every three seconds while it changes.
     */
    private var initHandler: Handler? = null
    /**
     * Registered in onCreateView for the "receivelivechat" action through LocalBroadcastManager
     * and unregistered in onDestroy. onReceive hands each intent to the main-thread scope so
     * onChatBroadcast can touch views; after onDestroyView cancels that scope, the launch does not
     * run.
     */
    private val chatBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mainThreadCoroutineScope.launch {
                onChatBroadcast(intent)
            }
        }
    }
    /**
     * A MainHandler: isAwaitingAgent schedules message 0 on it so the screen is redrawn when a bot
     * message's three-minute pending window ends.
     */
    private var pendingHandler: Handler? = null
    /**
     * Recording timer handler; resetTypingState sends its first tick and resetTimer removes any
     * queued tick.
     */
    private var typingHandler: TimerHandler? =
        null
    private var attachmentView: AttachmentViewHolder? =
        null
    /**
     * Created in onCreateView with Dispatchers.Main and cancelled in onDestroyView; it is
     * lateinit, so a launch before onCreateView throws, and a launch after the cancel never runs.
     * Each new view gets a new scope.
     */
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    /**
     * Added to the recycler view in initializeRecyclerView to load older transcript pages when the
     * oldest row shows.
     */
    private var scrollListener: ScrollListener = ScrollListener()
    /**
     * The attachment-options or chat-menu dialog shown last; onMenuOptionSelected,
     * onAttachmentOptionSelected and onAttachmentDialogDismissed dismiss it.
     */
    private var activeDialog: AlertDialog? = null

    /**
     * Taken from ViewModelProvider with the activity as owner in onCreateView, so it is shared
     * with the host activity and keeps its message flows when this fragment's view is rebuilt.
     */
    lateinit var chatViewModel: ChatViewModel
    private var bottomViewHolder: BottomViewHolder? = null

    /**
     * One Gson instance, built on first use, turns card data and meta JSON into ChatMessage.Meta.
     */
    private val converter: Gson by lazy { Gson() }

    /**
     * Loaded on first read; if the fragment has no context at that moment the value is null, and
     * lazy keeps that null for later reads. bannerEnterAnimation reads it.
     */
    private val slideUpAnimation: Animation? by lazy {
        if (context != null) AnimationUtils.loadAnimation(context, R.anim.slide_up) else null
    }

    /**
     * Same as slideUpAnimation for the slide-down animation, read by bannerExitAnimation for the
     * banner's exit.
     */
    private val slideDownAnimation: Animation? by lazy {
        if (context != null) AnimationUtils.loadAnimation(context, R.anim.slide_down) else null
    }

    /**
     * Orders messages newest first by serverTime by comparing the second argument with the first.
     * compareValues ranks null below any value, so with the swap a message without serverTime
     * sorts after all timed ones; times 5 and 9 come out as 9, 5.
     */
    class MessageTimeComparator : Comparator<ChatMessage?> {
        override fun compare(first: ChatMessage?, second: ChatMessage?): Int {
            return compareValues(second?.serverTime, first?.serverTime)
        }
    }

    /**
     * A link span that opens its url through ChatUtils.openLink and draws the linked text black
     * and underlined, whatever color the text paint had.
     */
    class LinkClickableSpan(private val url: String): ClickableSpan() {
        override fun onClick(textView: View) {
            ChatUtils.openLink(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLACK
            ds.isUnderlineText = true
        }
    }

    /**
     * Handles results of the file chooser (0), the camera (1) and the storage (301) and camera
     * (302) permission paths. onActivityResult launches it on Dispatchers.IO; the file branch
     * switches to Dispatchers.Main for its dialogs.
     */
    private suspend fun onActivityResultCoroutine(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // file picked from the chooser
            0 -> if (resultCode == Activity.RESULT_OK) {
                // URI, mime type and name are read on the IO dispatcher, and the stream opened
                // below is handed to shareConfirmation, which reads it later.
                withContext(Dispatchers.IO) {
                    val uri = data?.data
                    val mimeType = ChatQueueHelper.mimeTypeResolver.getMimeType(uri)
                    val fileName = FileNameResolver.getFileName(uri)

                    try {
                        // getFileSize returns -1 when the size cannot be found and a null URI
                        // gives 0; neither passes size > 0, so both end in the size-limit dialog.
                        // A 12,000,000-byte file passes; exactly 50,000,000 bytes does not.
                        val size = if (uri != null) { getFileSize(uri) } else { 0L }
                        // uploads must be smaller than 50,000,000 bytes
                        if (size > 0 && size < 50000000L) {
                            val stream = openUriStream(uri)

                            withContext(Dispatchers.Main) {
                                // The size is read a second time for the preview call.
                                shareConfirmation(fileName, mimeType, stream, if (uri != null) { getFileSize(uri) } else { 0L })
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                // Dismisses the size dialog and any attachment dialog still open.
                                showFileSizeLimitDialog { dialogInterface, button ->
                                    dialogInterface?.dismiss()
                                    onAttachmentDialogDismissed()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        ChatUtils.logError(e)
                    }
                }
            }

            // photo taken with the camera
            1 -> if (resultCode == Activity.RESULT_OK && ChatSession.cameraUri.isValid()) {
                // ChatSession.cameraUri was set by takePicture before the camera started; this
                // branch runs only when that URI is still valid, and first tells observers of the
                // URI that the camera wrote to it.
                activity?.contentResolver?.notifyChange(ChatSession.cameraUri, null)

                val file = withContext(Dispatchers.IO) {
                    // From API 24 takePicture made a FileProvider content URI, which has no file
                    // path, so the file is found through FileNameResolver from the URI's name;
                    // below 24 the URI came from Uri.fromFile and its path is the file itself.
                    if (Build.VERSION.SDK_INT >= 24) {
                        FileNameResolver.getCacheFile(FileNameResolver.getFileName(ChatSession.cameraUri))
                    } else {
                        ChatSession.cameraUri.path?.let { File(it) }
                    }
                }

                // Adds the photo to the media store; the completion callback does nothing.
                MediaScannerConnection.scanFile(context, arrayOf<String?>(file?.absolutePath), null, object : MediaScannerConnection.OnScanCompletedListener {
                    override fun onScanCompleted(filePath: String?, uri: Uri?) { }
                })

                try {
                    val mimeType = ChatQueueHelper.mimeTypeResolver.getMimeType(ChatSession.cameraUri)
                    val tempTime = TimeUtils.currentTime()
                    val fileName = file?.name

                    var copiedFile: File? = null
                    var tempSize: Long =  0

                    // The photo is copied on the IO dispatcher under a name built from its file
                    // name and tempTime; when the copy returns null, tempSize stays 0.
                    withContext(Dispatchers.IO) {
                        copiedFile = FileNameResolver.copyFile(file, FileNameResolver.buildUniqueName(fileName, tempTime))
                        tempSize = copiedFile?.length() ?: 0
                    }

                    // Same limit as picked files: under 50,000,000 bytes the photo goes on,
                    // otherwise the copy is deleted and a toast shows.
                    if (tempSize < 50000000L) {
                        val chat = salesIQChat

                        // Without a chat, or with status 7 or 6, the photo is not sent: a prompt
                        // is shown in the status text (no chat, status 6) or the action bar
                        // subtitle (status 7) and the chat state redrawn.
                        if (chat == null) {
                            setStatusMessage(getString(StringIds.shareFileQuestion))
                            updateChatState()
                        } else {
                            // Any status other than 7 and 6 uploads the copy; the return skips the
                            // refreshMessages below, since this branch refreshes before sending.
                            when (chat.status) {
                                7 -> {
                                    setHeaderText(getString(StringIds.shareFileQuestion))
                                    updateChatState()
                                }

                                6 -> {
                                    forwardTextUpdate(getString(StringIds.shareFileQuestion))
                                    updateChatState()
                                }

                                else -> {
                                    refreshMessages()
                                    sendFileMessage(file = copiedFile, mimeType = mimeType, fileSize = tempSize, fileName = fileName, messageTime = tempTime)
                                    return
                                }
                            }
                        }

                        refreshMessages()
                    } else {
                        // The oversized copy is removed so it does not stay in storage.
                        copiedFile?.delete()

                        val activity = SalesIQ.applicationManager?.currentActivity
                        Toast.makeText(activity, StringIds.fileSizeLimitExceeded, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    ChatUtils.logError(e)
                }
            }

            // storage permission result
            301 -> {
                // Reached from permission dialogs as well: their dismiss listeners call
                // onActivityResult with 301 and result code 0, so this branch checks the
                // permission itself instead of resultCode. With the permission held, the chooser
                // opens with request code 0, which returns to the file branch above.
                if (activity.isValid() && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    try {
                        startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                    }
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Denied with no rationale to show, PermissionHelper handles the denial.
                    PermissionHelper.handlePermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }

            // camera permission result
            302 -> {
                // Reached from requestCameraPermission's dialog through onDismissDialog, which
                // replays code 302; with the permission now granted the camera starts.
                if (activity.isValid() && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    takePicture()
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    PermissionHelper.handlePermissionDenied(Manifest.permission.CAMERA)
                }
            }
        }
    }

    /**
     * Shows the operator's log request as a LogOptionsDialog listing logs. The positive button
     * sends the logs as an attachment, but only when the chat has a valid chatId and visitorId;
     * the negative button only closes. Any other button returns before di.dismiss(), leaving the
     * dialog open.
     */
    private fun logRequestDialogCoroutine(
        logs: ArrayList<String>
    ) {
        val logOptionsDialog = LogOptionsDialog(
            activity,
            DialogInterface.OnClickListener { di, button ->
                when (button) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        val chat = salesIQChat

                        if (chat?.chatId.isValid() && chat?.visitorId.isValid()) {
                            chatViewModel.sendMessageWithAttachment(
                                chat?.chatId!!,
                                chat?.chatUid,
                                chat?.visitorId!!,
                                logs
                            )
                        }
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {
                    }

                    else -> return@OnClickListener
                }

                di.dismiss()
            }
        )
        logOptionsDialog.setItems(logs)
        logOptionsDialog.show()
    }

    /**
     * Returns the size of the file behind the URI, or -1 when it cannot be determined.
     */
    private fun getFileSize(uri: Uri): Long {
        // DocumentFile gives the length for a single-document URI; directories, missing files and
        // a detached fragment leave -1, and the content resolver's "_size" column is tried next.
        val documentFile = context?.let { DocumentFile.fromSingleUri(it, uri) }
        var size = if (documentFile != null && documentFile.exists() && !documentFile.isDirectory()) documentFile.length() else -1L
        if (size == -1L) {
            val contentResolver = activity?.contentResolver
            val cursor = contentResolver?.query(uri, arrayOf("_size"), null, null, null)
            // Only a cursor with a first row changes size; the cursor is closed either way.
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(cursor.getColumnIndex("_size"))
            }
            cursor?.close()
        }
        return size
    }

    /**
     * Builds a ChatMessage instance for sending.
     */
    private fun buildMessage(
        chat: Chat?,
        text: String?,
        messageType: ChatMessage.MessageType = ChatMessage.MessageType.Text,
        messageStatus: ChatMessage.MessageStatus = ChatMessage.MessageStatus.Sending
    ): ChatMessage? {
        // One timestamp feeds the id text, the time fields and the ordering fields, so they agree;
        // a null chat gives null, which callers check before sending.
        val messageTime = TimeUtils.getCurrentTime()

        return chat?.let {
            ChatMessage.create(
                it.convID,
                it.conversationId,
                it.chid,
                messageType,
                messageStatus,
                messageTime,
                ChatSession.getString(messageTime),
                text,
                messageTime,
                messageTime,
                ChatSession.getSenderId(),
                ChatSession.getSenderName()
            )
        }
    }

    /**
     * Sends the chosen ChatAgent's name as the visitor's message: the chat records the agent and
     * is saved, the message is added to the list as Sending, and MessageSender sends it with this
     * fragment as callback. Offline, or without a chat, only a toast shows.
     */
    private fun sendTextMessage(agent: ChatAgent) {
        if (!AppPreferences.isOnline() || !StreamUtils.isNotNull(salesIQChat)) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show()
            return
        }

        if (StreamUtils.isNotNull(chatViewHolder.inputView)) {
            ChatSession.clearInput(chatViewHolder.inputView)
        }

        salesIQChat?.apply {
            agentId = agent.id
            agentName = agent.name
        }

        ChatProvider.save(salesIQChat)

        val messageTime = TimeUtils.getCurrentTime()

        val message = ChatMessage.create(
            salesIQChat!!.convID,
            salesIQChat?.conversationId,
            salesIQChat!!.chid,
            ChatMessage.MessageType.Text,
            ChatMessage.MessageStatus.Sending,
            messageTime,
            ChatSession.getString(messageTime),
            agent.name,
            messageTime,
            messageTime,
            ChatSession.getSenderId(),
            ChatSession.getSenderName()
        )

        chatViewModel.addMessage(message)

        val sender = MessageSender(
            salesIQChat,
            ChatSession.getAvuid(),
            agent.name,
            message.messageId
        )
        sender.setCallback(this)
        sender.start()
    }

    /**
     * Starts the server conversation for a chat still under a temporary id, as sendMessage(chat,
     * message, isRetry) asks. Without a department id it only logs and shows the general failure
     * message; otherwise the chat's convID becomes conversationId and the view model starts the
     * conversation with the chat's status, queue position, title and read flag.
     */
    private fun startDepartmentChat(chat: Chat) {
        if (!StreamUtils.isNotNull(chat.departmentId)) {
            ChatSession.logError("Department Id is Null")
            ChatQueueHelper.show(getString(R.string.general_failure_error), 1)
        } else {
            conversationId = chat.convID

            chatViewModel.startNewConversation(
                chat.convID, chat.chid,
                chat.departmentId!!, chat.status,
                chat.queuePosition, chat.title,
                chat.isRead
            )
        }
    }

    /**
     * Recording length in whole seconds: pendingCount counts 100 ms ticks, so 25 ticks give 2.
     * onTouch uploads only when this is at least 1, that is after 10 ticks.
     */
    private fun getElapsedSeconds(): Int = pendingCount / 10

    /**
     * Starts or continues a conversation depending on chat data and optional message.
     */
    private fun startNewConversation(chat: Chat?, message: ChatMessage?, finished: Boolean) {
        mainThreadCoroutineScope.launch {
            chatViewHolder.inputView.setText("")

            if (StreamUtils.isNotNull(chat)) {
                var msg = message

                // A finished flow with a message first lets the view model prepare that message.
                if (finished && msg != null) {
                    chatViewModel.prepareMessage(msg)
                }

                val department = DepartmentUtils.getDepartmentById(chat.departmentId)

                // With no message given, the chat's first stored message is used.
                if (msg == null) {
                    msg = chatViewModel.getFirstMessage(null, chat.chid)
                }

                // A department that cannot take chats, while a wait time is set, stops the wait
                // and opens the chat session instead of applying the chat.
                if (StreamUtils.isNotNull(department) && !department.canAcceptChat() && ChatSession.getWaitTime() > 0L) {
                    ChatSession.stopWait()
                    openChatSession(chat.chid)
                } else if (StreamUtils.isNotNull(msg)) {
                    // A chat without a department enables the input only when its chid is
                    // "trigger_temp_chid"; when no state is stored yet and a wait is running, the
                    // same check runs once ChatSession is ready, or the chat is applied if the
                    // state is pending.
                    if (chat.departmentId == null) {
                        if (StreamUtils.isNotNull(ChatPrefs.getState())) {
                            setMessageInputEnabled("trigger_temp_chid".equals(chat.chid, ignoreCase = true))
                        } else {
                            if (ChatSession.isWaiting()) {
                                ChatSession.runWhenReady {
                                    if (StreamUtils.isNotNull(ChatPrefs.getState())) {
                                        if (ChatSession.isPendingMode(ChatPrefs.getState())) {
                                            applyChatData(chat)
                                        } else {
                                            setMessageInputEnabled("trigger_temp_chid".equals(chat.chid, ignoreCase = true))
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        val lastMsg =
                            chatViewModel.getLastMessage(null, chat.chid)
                        // Applied only when the last message did not fail, so a failed send leaves
                        // the screen as it is.
                        if (lastMsg?.status != ChatMessage.MessageStatus.Failure) {
                            ChatSession.stopWait()
                            applyChatData(chat)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens InputStream for a given URI.
     */
    private fun openUriStream(uri: Uri?): InputStream? {
        var stream: InputStream? = null
        runCatching {
            if (uri.toString().startsWith("content://")) {
                activity?.contentResolver?.let {
                    stream = it.openInputStream(uri!!)
                }
            } else {
                stream = FileInputStream(uri?.path)
            }
        }.exceptionOrNull()?.let {
            ChatSession.logException(it)
        }
        return stream
    }

    /**
     * Resets input/typing state.
     */
    private fun resetTypingState() {
        // Starts the recording timer: count 0, isTyping true, and one message to TimerHandler,
        // which then ticks every 100 ms. startRecording calls it before it sets pendingTime again.
        pendingTime = System.currentTimeMillis()
        pendingCount = 0
        isTyping = true
        chatViewHolder.draftInput.setText("")
        typingHandler?.sendEmptyMessage(0)
    }

    /**
     * Statuses 2 and 7 always hide the hint; status 4 hides it only while chat is available. So
     * with chat unavailable a status-4 chat can still show it, if the app is online and ChatPrefs
     * enables it.
     */
    private fun updateHintVisibility() {
        val hiddenForStatus = when {
            !ChatSession.isChatAvailable() -> {
                salesIQChat?.status == 2 || salesIQChat?.status == 7
            }

            else -> {
                salesIQChat?.status == 2 || salesIQChat?.status == 7 || salesIQChat?.status == 4
            }
        }

        val showHint = !hiddenForStatus && !ChatSession.isOffline() && ChatPrefs.isEnabled()

        if (showHint) {
            chatViewHolder.statusText.apply {
                visibility = View.VISIBLE
                text = ChatSession.getStatusMessage(activity?.applicationContext)
            }
        } else {
            chatViewHolder.statusText.visibility = View.GONE
        }
    }

    /**
     * Static members shared by every ChatFragment instance; the helpers take the fragment as a
     * parameter because they cannot reach instance state.
     */
    companion object {
        /**
         * Set from the "unreadCount" argument in onCreateView; kept on the companion, so a later
         * instance sees the last value.
         */
        private var unreadCount: Int? = null
        private var containerId: Int? = null

        /**
         * Colors both dialog buttons from the dialogButtonColor attribute and gives them the app
         * typeface.
         */
        private fun applyDialogButtonStyle(alertDialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface) {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ColorUtils.getColor(fragment.context, R.attr.dialogButtonColor))
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ColorUtils.getColor(fragment.context, R.attr.dialogButtonColor))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).typeface = AppPreferences.getTypeface()
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).typeface = AppPreferences.getTypeface()
        }

        /**
         * Asks the server to mail the current chat's transcript to one address; the result goes to
         * handleChatError, which reacts only to the current chat's id.
         */
        private fun requestChatForEmail(emailID: String, fragment: ChatFragment, dialogInterface: DialogInterface, which: Int) {
            val arrayList = ArrayList<String>()
            arrayList.add(emailID)
            TranscriptEmailTask(
                fragment.salesIQChat?.chid,
                fragment.salesIQChat?.conversationId, arrayList
            ) { chatId, code -> onChatActionResult(fragment, chatId, code) }
                .start()
        }

        /**
         * Resend for messages that are not Text or Question. Only a failed message of an existing
         * chat whose status is not 4 is retried through restoreMessage; offline only a toast
         * shows. The sheet closes in every case.
         */
        private fun retryFailedMessage(
            message: ChatMessage,
            fragment: ChatFragment,
            layout: LinearLayout,
            bottomSheetDialog: BottomSheetDialog?,
            view: View
        ) {
            if (AppPreferences.isOnline()) {
                if (message.status == ChatMessage.MessageStatus.Failure && StreamUtils.isNotNull(fragment.salesIQChat)) {
                    if (fragment.salesIQChat?.status != 4) {
                        fragment.restoreMessage(message.chatId, message.messageId)
                    }
                }
            } else {
                Toast.makeText(layout.context, R.string.no_network, Toast.LENGTH_SHORT).show()
            }
            bottomSheetDialog?.dismiss()
        }

        private fun onChatActionResult(fragment: ChatFragment, chatId: String, code: Int) {
            fragment.handleChatError(chatId, code)
        }

        /**
         * Delete option: removes the message from the view model's store and closes the sheet.
         */
        private fun onMessageAction(
            fragment: ChatFragment,
            message: ChatMessage,
            bottomSheetDialog: BottomSheetDialog?,
            view: View
        ) {
            fragment.chatViewModel.deleteMessage(message.chatId, message.messageId)
            bottomSheetDialog?.dismiss()
        }

        /**
         * Wired as the negative button of the transcript confirmation, so that button ends the
         * chat through endChat.
         */
        private fun onConfirmExit(fragment: ChatFragment, dialogInterface: DialogInterface, which: Int) {
            fragment.endChat()
        }

        /**
         * Colors both buttons; the transcript confirmation and the consent dialog in
         * handleMessageAction use it from their show listeners.
         */
        private fun applyDialogButtonColors(alertDialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ColorUtils.getColor(fragment.context, R.attr.dialogButtonColor))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ColorUtils.getColor(fragment.context, R.attr.dialogButtonColor))
        }

        private fun onDialogNoOp(dialogInterface: DialogInterface) {
        }

        private fun onDialogDismissNoOp(dialogInterface: DialogInterface) {
        }

        /**
         * Colors only the positive button, for dialogs with one action such as the transcript
         * email input.
         */
        private fun applyPositiveButtonColor(alertDialog: AlertDialog, fragment: ChatFragment, dialogInterface: DialogInterface) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ColorUtils.getColor(fragment.context, R.attr.dialogButtonColor))
        }

        /**
         * Dismissing the camera rationale dialog replays the camera permission result (302) so
         * onActivityResultCoroutine starts the camera if permission is now held.
         */
        private fun onDismissDialog(fragment: ChatFragment, di: DialogInterface) {
            fragment.onActivityResult(302, 0, null)
        }
    }

    /**
     * Reset to 0 by resetTimer and resetQueueState.
     */
    private var lastMessageTime: Long = 0L
    private var job: Job? = null
    private var actionBar: ActionBar? = null
    private var currentText = ""
    /**
     * Set true by the first send in sendMessageText or sendEnteredMessage; in statuses 3 and 4
     * updateViewState then hides the input and shows the consent layout, whose accept button
     * clears it.
     */
    private var consentPending = false

    /**
     * Redraws the screen on the main looper for any message; used as pendingHandler.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    /**
     * Starts a voice note: marks the press as attached, starts the timer, creates the file and
     * starts the recorder bound to recordingView. The name is "<start ms>.mp3", or with a visitor
     * name "Voice_message-" plus the formatted start time, ending in "_<start ms>.mp3"; onTouch
     * later cuts the name at its last "_".
     */
    private fun startRecording() {
        isAttached = true
        resetTypingState()
        pendingTime = TimeUtils.nowMillis()
        var recordingName = "${pendingTime}.mp3"
        // With a visitor name, the file gets a readable name built from the start time
        if (StreamUtils.isPresent(salesIQChat?.visitorName)) {
            val sdf: DateFormat = SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'_${pendingTime}.mp3'", Locale.ENGLISH)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = pendingTime!!
            recordingName = "Voice_message-${sdf.format(calendar.time)}"
        }
        // The file is created empty when missing so the recorder gets an existing output path; a
        // failure to create it is reported and recording goes on.
        val recordedFile = File(FileNameResolver.storageDir.path, recordingName)
        if (!recordedFile.exists()) {
            try {
                recordedFile.createNewFile()
            } catch (e: IOException) {
                Settings.reportError(e)
            }
        }
        attachmentUri = Uri.fromFile(recordedFile)
        // The recorder is set up in this order: create, output file, prepare, save enabled, start.
        audioRecorder = ChatBinding.create(chatViewHolder.recordingView, activity)
        audioRecorder?.setOutputFile(recordedFile.absolutePath)
        audioRecorder?.prepare()
        audioRecorder?.setSaveEnabled(true)
        audioRecorder?.start()
    }

    /**
     * Sets input, consent, banner and help visibility for the chat's status. Statuses 3 and 4
     * handle consent; the others enable the input, or block it and detach this TextWatcher while
     * isAwaitingAgent() holds.
     */
    private fun updateViewState() {
        if (StreamUtils.isPresent(salesIQChat) && (salesIQChat?.status == 4 || salesIQChat?.status == 3)) {
            // With consent still pending the input and banner hide and this fragment stops
            // watching the text, so onTextChanged does not run while the input is hidden.
            if (consentPending) {
                chatViewHolder.inputLayout.visibility = View.GONE
                chatViewHolder.bannerLayout.visibility = View.GONE
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                Settings.hideView(chatViewHolder.inputLayout)
            }
            // The consent layout shows only when chat is enabled, the mode is not bot-only and
            // consent is pending. Accepting clears consentPending, reconnects if not connected,
            // and restores the input with this TextWatcher, hint, send button and keyboard.
            if (Settings.isChatEnabled() && !Settings.isBotOnly() && consentPending) {
                chatViewHolder.consentLayout.visibility = View.VISIBLE
                chatViewHolder.consentAcceptButton.setOnClickListener { view ->
                    consentPending = false
                    if (PexManager.getState() != PexManager.ConnectionState.CONNECTED) {
                        TimeUtils.reconnect()
                    }
                    chatViewHolder.consentLayout.visibility = View.GONE
                    actionBar?.setTitle(StringIds.chatTitle)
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
            // While a voice note records (isAttached) the input row keeps the invisible state
            // onTouch gave it.
            if (!isAttached) {
                chatViewHolder.inputLayout.visibility = View.VISIBLE
                chatViewHolder.bannerLayout.visibility = View.GONE
                chatViewHolder.sendButton.visibility = View.VISIBLE
            }
            // While the chat awaits the agent, the input is dimmed to 0.38 alpha, disabled and
            // unwatched; the last message's meta then picks the hint, a "pending" action giving
            // the pending hint, and the chat is reloaded afterwards.
            if (isAwaitingAgent()) {
                Settings.hideView(chatViewHolder.inputLayout)
                chatViewHolder.sendButton.alpha = 0.38f
                chatViewHolder.msgEditText.removeTextChangedListener(this)
                chatViewHolder.msgEditText.isEnabled = false
                updateSendButton(true)
                chatViewModel.fetchLastMessage(salesIQChat!!.convID) { message ->
                    if (StreamUtils.isPresent(message?.meta)) {
                        if ("pending".equals(message?.meta?.action, true)) {
                            updateQueueStatus()
                            chatViewHolder.msgEditText.setText("")
                            chatViewHolder.msgEditText.setHint(StringIds.hintPending)
                        } else {
                            message?.meta?.handOffConfiguration
                            if (StreamUtils.isPresent(null)) {
                                message?.meta?.handOffConfiguration
                                if (StreamUtils.isPresent(null)) {
                                    updateQueueStatus()
                                    chatViewHolder.msgEditText.setText("")
                                    chatViewHolder.msgEditText.setHint(StringIds.hintQueued)
                                }
                            }
                        }
                    }
                    reloadChatData()
                }
            } else {
                // A bot waiting to be triggered keeps the input disabled and dimmed; otherwise it
                // is enabled at full alpha.
                val waitingChatDetails = ConversationsUtil.getWaitingChatDetails()
                if (waitingChatDetails?.botId != null) {
                    chatViewHolder.msgEditText?.isEnabled = false
                    chatViewHolder.sendButton?.alpha = 0.38f
                } else {
                    chatViewHolder.sendButton.alpha = 1f
                    chatViewHolder.msgEditText.isEnabled = true
                }
                chatViewHolder.msgEditText.addTextChangedListener(this)
                // The chat's stored text goes back into the input, except for status 4.
                if (StreamUtils.isPresent(salesIQChat) && salesIQChat?.status != 4 && !salesIQChat?.text.isNullOrEmpty()) {
                    setInputText(chatViewHolder.msgEditText, salesIQChat?.text)
                }
                chatViewHolder.msgEditText.setHint(StringIds.hintTypeMessage)
                updateSendButton(false)
            }
            refreshInputViews()
        }
        // The help row shows with network for a chat not in status 3 or 4, or when no chat exists;
        // the list scrolls to position 0, which in the reversed layout is the newest message.
        if (StreamUtils.isPresent(salesIQChat) && salesIQChat?.status != 4 && salesIQChat?.status != 3 && Settings.isNetworkAvailable()) {
            chatViewHolder.helpLayout.visibility = View.VISIBLE
            chatViewHolder.helpButton.setOnClickListener { Settings.openUrl("https://sdk-home.example/") }
            if (StreamUtils.isPresent(chatViewHolder.messageList)) {
                chatViewHolder.messageList.scrollToPosition(0)
            }
        } else if (salesIQChat == null && Settings.isNetworkAvailable()) {
            chatViewHolder.helpLayout.visibility = View.VISIBLE
            chatViewHolder.helpButton.setOnClickListener { Settings.openUrl("https://sdk-home.example/") }
            if (StreamUtils.isPresent(chatViewHolder.messageList)) {
                chatViewHolder.messageList.scrollToPosition(0)
            }
        } else {
            chatViewHolder.helpLayout.visibility = View.GONE
        }
    }

    /**
     * Stops the recording timer: isTyping false and any queued tick removed, so TimerHandler does
     * not run again.
     */
    private fun resetTimer() {
        lastMessageTime = 0L
        isTyping = false
        typingHandler?.removeMessages(0)
    }

    /**
     * The timer stops before the recorder so no tick runs after release; pendingCount is kept,
     * letting onTouch read the length afterwards.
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

    /**
     * Starts the camera on the main dispatcher: a fresh empty photo file named with the current
     * milliseconds, a URI for it stored in ChatSession.cameraUri and passed as the "output" extra,
     * and request code 1, which the camera branch of onActivityResultCoroutine handles.
     */
    private fun takePicture() {
        mainThreadCoroutineScope.launch(Dispatchers.Main) {
            try {
                val cameraIntent = Intent("android.media.action.IMAGE_CAPTURE")
                val photoFile = FileNameResolver.fileFor("photo_${TimeUtils.nowMillis()}.jpg")
                // An old file of the same name is deleted so the camera writes into a new empty
                // file.
                if (photoFile.exists()) {
                    photoFile.delete()
                }
                photoFile.createNewFile()
                // From API 24 the URI comes from FileProvider under "<package>.siqfileprovider";
                // older versions use a file URI.
                var photoUri = if (Build.VERSION.SDK_INT >= 24) {
                    cameraIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    cameraIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    context?.let { FileProvider.getUriForFile(it, "${context?.packageName}.siqfileprovider", photoFile) }
                } else {
                    Uri.fromFile(photoFile)
                }
                ChatSession.cameraUri = photoUri
                cameraIntent.putExtra("output", photoUri)
                activity?.startActivityForResult(cameraIntent, 1)
            } catch (e: ActivityNotFoundException) {
                // No camera app gives a toast. A SecurityException without the camera permission
                // asks for it; other failures are reported.
                Toast.makeText(activity, StringIds.noCameraApp, Toast.LENGTH_SHORT).show()
            } catch (e: SecurityException) {
                if (StreamUtils.isPresent(activity) && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission()
                }
            } catch (e: Exception) {
                Settings.reportError(e)
            }
        }
    }

    private var coroutineJob: Job? = null

    private fun openProductSite(view: View) {
        Settings.openUrl("https://sdk-website.example/")
    }

    /**
     * Show listener: colors both buttons from the dialogButtonTextColor attribute once the
     * dialog's buttons exist.
     */
    private fun onDialogShown(alertDialog: AlertDialog, dialogInterface: DialogInterface) {
        val negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val buttonColorAttr = R.attr.dialogButtonTextColor
        negativeButton.setTextColor(ColorUtils.getAttributeColor(context, buttonColorAttr))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ColorUtils.getAttributeColor(context, buttonColorAttr))
    }

    /**
     * Submits the text only when the view model already holds at least one message; with an empty
     * or missing list nothing is sent. The send runs on the main scope through onTextInputSubmit,
     * which passes the text on to sendMessage(text).
     */
    private fun submitTextMessage(text: String, shouldOffline: Boolean = false) {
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

    /**
     * Sets up the screen for a chat without messages yet: connection state under the chat id or
     * "temp_chid", title, click listeners, observers, send button, view state, then the connected
     * banner hidden unless it is already running.
     */
    private fun initChatScreen() {
        val isChatConnected = AppPreferences.isConnected()
        AppPreferences.updateConnectionState(
            isChatConnected,
            if (StringUtils.isNotNull(salesIQChat)) salesIQChat?.chatId else "temp_chid"
        )
        updateTitle()
        initializeViews()
        initializeObservers()
        updateSendButton()
        updateViewState()
        handleConnectedToBannerVisibility()
    }

    /**
     * Replays request code 305, used for the audio permission, through onActivityResult when its
     * rationale dialog closes.
     */
    private fun onPermissionDialogDismissed(dialogInterface: DialogInterface) {
        onActivityResult(305, 0, null)
    }

    /**
     * forceShow runs one banner sequence: name set, banner shown with the enter animation, 4000 ms
     * wait, exit animation, 300 ms, hidden, about 4.3 seconds in all. hasPendingUpdate blocks a
     * second sequence meanwhile; calls during it only update the name. Without forceShow the
     * banner is just hidden.
     */
    private fun handleConnectedToBannerVisibility(forceShow: Boolean = false, name: String? = null) {
        if (!hasPendingUpdate) {
            if (forceShow) {
                mainThreadCoroutineScope.launch {
                    val chatAgentRequestHeaderLayout =
                        chatViewHolder.connectedBannerLayout
                    (name ?: salesIQChat?.attenderName)?.let { chatViewHolder.setConnectedToName(it) }
                    hasPendingUpdate = true
                    chatAgentRequestHeaderLayout.visibility = View.VISIBLE
                    bannerEnterAnimation.value?.let {
                        chatAgentRequestHeaderLayout.startAnimation(
                            it
                        )
                    }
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
            (name ?: salesIQChat?.attenderName)?.let { chatViewHolder.setConnectedToName(it) }
        }
    }

    private fun onScanCompleted(path: String?, uri: Uri?) {}

    /**
     * Opens a file picker once storage permission is held. Without it, a rationale dialog is shown
     * whose dismiss replays code 301 to onActivityResult, or the permission is requested with 301,
     * whose answer arrives in onRequestPermissionsResult.
     */
    private fun verifyPermissionAndOpenFilePicker() {
        mainThreadCoroutineScope.launch {
            if (StringUtils.isNotNull(activity) && ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (PermissionHelper.shouldShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    val requestDialog = PermissionHelper.createPermissionDialog(
                        activity,
                        301,
                        activity?.getString(R.string.storage_permission_message)
                    )
                    requestDialog.setOnDismissListener { onActivityResult(301, 0, null) }

                } else {
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        301
                    )
                }
            } else {
                // With permission the picker starts with request code 301.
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

    /**
     * Reports the first unread message from someone else, not from a bot, whose uniqueId contains
     * "_", as read. It runs on the background scope and acts only for a status-2 chat with a
     * roomId while connected.
     */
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
            val isChatValid = StringUtils.isNotNull(lastUnReadMessage)
                    && StringUtils.isNotNull(salesIQChat)
                    && salesIQChat?.status == 2
                    && StringUtils.isNotNull(salesIQChat?.roomId)

            if (isChatValid && AppPreferences.isConnected()) {
                chatViewModel.readMessage(
                    salesIQChat?.roomId!!,
                    lastUnReadMessage!!.uniqueId
                )
            }
        }
    }

    /**
     * Handles a bot trigger the screen may be opened for. With no waiting details at all, a
     * "bot_id" argument loads the triggered chat and nothing else runs. Otherwise coroutineJob
     * waits 5000 ms, logs the timeout, marks the trigger Delayed and re-enables the input.
     */
    private suspend fun waitForTriggerIfNeeded() {
        Settings.log("Waiting for trigger in ChatFragment ${ConversationsUtil.waitingChatDetails} ${ConversationsUtil.previousWaitingChatDetails}")

        if ((ConversationsUtil.waitingChatDetails ?: ConversationsUtil.previousWaitingChatDetails) == null) {
            val currentWaitingChatDetails = arguments
            if (currentWaitingChatDetails != null && currentWaitingChatDetails.getString("bot_id") != null) {
                loadTriggeredChat()
            }
            return
        }
        // Whichever of the two details is null takes the other's value, so both name the same bot.
        if (ConversationsUtil.waitingChatDetails == null) {
            ConversationsUtil.waitingChatDetails = ConversationsUtil.previousWaitingChatDetails
        } else if (ConversationsUtil.previousWaitingChatDetails == null) {
            ConversationsUtil.previousWaitingChatDetails = ConversationsUtil.waitingChatDetails
        }
        AppScopes.JobRegistry.register(mainThreadCoroutineScope.launch { })
        coroutineJob = mainThreadCoroutineScope.launch {
            Settings.log("Waiting for trigger with delay")
            delay(5000)
            Settings.log("Waiting for trigger - delayed")
            chatViewModel.logDebugInfo(
                "type" to "bot_trigger_waiting_timed_out",
                "bot_id" to ConversationsUtil.waitingChatDetails?.botId,
                "bot_name" to ConversationsUtil.waitingChatDetails?.botName
            )
            ConversationsUtil.waitingChatDetails?.let {
                it.botId?.let { botId ->
                    MessageHandler.updateTriggerState(
                        botId,
                        MessageHandler.TriggerType.Delayed,
                        MessageHandler.getTriggerState(botId)
                    )
                }
            }
            Settings.log("Waiting for trigger in ChatFragment currentBot Nullified 2")
            chatViewHolder.sendButton?.isEnabled = true
            chatViewHolder.inputContainer.alpha = 1f
        }
        // Runs whether the wait ended or was cancelled, as onDestroy does. The timeout toast shows
        // only for a normal end with a bot id; the waiting details are cleared either way, and
        // without a chat the list is drawn empty.
        coroutineJob?.invokeOnCompletion { throwable ->
            Settings.log("Waiting for trigger in ChatFragment invokeOnCompletion $throwable")
            if (throwable == null && StringUtils.isNotNull(ConversationsUtil.waitingChatDetails?.botId)) {
                ColorUtils.showToast(R.string.bot_trigger_timeout_message, 0)
            }
            ConversationsUtil.waitingChatDetails = null
            if (StringUtils.isNull(salesIQChat)) {
                updateMessages(emptyList(), false)
            }
        }
        // Without a chat the empty list is drawn at once, before the timeout ends.
        if (StringUtils.isNull(salesIQChat)) {
            updateMessages(emptyList(), false)
        }
    }

    /**
     * Starts countdownTimer only when time is left: i is the start time and event the duration
     * given to Settings.getRemainingSeconds. 90 seconds left gives a 90,000 ms timer ticking every
     * 1000 ms; 0 or less starts nothing and leaves any old timer running.
     */
    private fun startCountdownTimer(
        i: Long,
        event: Int
    ) {
        if (Settings.getRemainingSeconds(
                i,
                event
            ) > 0
        ) {
            if (StringUtils.isNotNull(countdownTimer)) {
                countdownTimer?.cancel()
            }
            run {
                countdownTimer = ChatCountdownTimer(
                    (Settings.getRemainingSeconds(
                        i,
                        event
                    ) * 1000),
                    1000L
                ).also { it.setListener(this@ChatFragment) }
            }
            countdownTimer?.start()
        }
    }

    /**
     * Created in initializeRecyclerView; null before, so updateMessages then only runs its
     * follow-up calls.
     */
    var chatAdapter: ChatAdapter? = null

    /**
     * Shows the queue row for a queued chat with its position in two digits (7 shows "07"). With
     * start time, end time and position all above 0, a countdown starts for position ×
     * queueEndTime, e.g. 3 × 60 = 180; otherwise the row hides and chatCloseTimer is cancelled.
     * The options menu is rebuilt every time.
     */
    private fun updateQueueStatus() {
        if (salesIQChat.isNotNull() && salesIQChat?.isQueued == true) {
            chatViewHolder.queueLayout.visibility = View.VISIBLE
            val decimalFormat: NumberFormat = DecimalFormat("00")
            chatViewHolder.queueTimerView.text = decimalFormat.format(Settings.getLong(salesIQChat?.queuePosition))
            if (salesIQChat!!.queueStartTime > 0L && salesIQChat!!.queueEndTime > 0L && salesIQChat!!.queuePosition > 0) {
                startCountdown(salesIQChat!!.queueStartTime, Settings.getInteger(salesIQChat!!.queuePosition.toLong() * salesIQChat!!.queueEndTime))
            } else {
                chatViewHolder.queueLayout.visibility = View.GONE
                if (chatCloseTimer.isNotNull()) {
                    chatCloseTimer?.cancel()
                }
            }
        } else {
            chatViewHolder.queueLayout.visibility = View.GONE
            if (chatCloseTimer.isNotNull()) {
                chatCloseTimer?.cancel()
            }
        }

        if (activity.isNotNull()) {
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Clears the recording counters and the input after a voice note ends or is cancelled; onTouch
     * reads getElapsedSeconds before calling this.
     */
    private fun resetQueueState() {
        lastMessageTime = 0L
        pendingCount = 0
        chatViewHolder.messageInput.setText("")
    }

    /**
     * Works only while connected. The banner hides while the department picker is open and shows
     * again when the request answers with anything but HTTP 200.
     */
    private fun showDepartmentPicker(view: View?) {
        if (PexManager.getState() == PexManager.ConnectionState.CONNECTED) {
            val departmentPickerDialog = DepartmentPickerDialog(salesIQChat?.departmentId, salesIQChat?.departmentName, salesIQChat?.chid) { _, code ->
                mainThreadCoroutineScope.launch {
                    // Shows the hand-off banner again when the request did not go through
                    if (code != HttpURLConnection.HTTP_OK) {
                        chatViewHolder.banner.visibility = View.VISIBLE
                    }
                }
            }
            departmentPickerDialog.show()
            chatViewHolder.banner.visibility = View.GONE
        }
    }

    /**
     * Decides the hand-off banner and the close row. isRefreshing is recomputed each call: true
     * only for a status-2 bot chat whose first list item is an unanswered bot message with meta
     * canHandOff. The close row shows when sending is disabled.
     */
    private fun updateReopenOption(list: List<ChatMessage>) {
        isRefreshing = false
        if (salesIQChat?.status == 2 && salesIQChat?.isBotChat == true) {
            val message: ChatMessage? = list.firstOrNull()
            // Only a bot message that allows handing off to an operator shows the banner
            if (message != null && message.respondedMessage == null && message.isBot &&
                message.meta.isNotNull() && message.meta?.canHandOff == true
            ) {
                isRefreshing = true
                message.meta?.inputCard()
            }
        }

        if (!AppPreferences.isSendEnabled()) {
            chatViewHolder.closeLayout.visibility = View.VISIBLE
        } else {
            chatViewHolder.closeLayout.visibility = View.GONE
        }

        // The banner needs both the hand-off message and sending enabled; its title and subtitle
        // come from draftKey and chatId when set, and a click opens the department picker.
        if (isRefreshing && AppPreferences.isSendEnabled()) {
            chatViewHolder.banner.visibility = View.VISIBLE
            if (!draftKey.isNullOrEmpty()) {
                chatViewHolder.bannerTitle.text = draftKey
            }
            if (!chatId.isNullOrEmpty()) {
                chatViewHolder.bannerSubtitle.text = chatId
            }
            chatViewHolder.bannerLayout.setOnClickListener { view -> showDepartmentPicker(view) }
        } else {
            chatViewHolder.banner.visibility = View.GONE
        }
    }

    /**
     * Restores the views after a recording: send button state, content position and alpha, loading
     * hidden, bottom container shown, rating view scaled back to 1 at once.
     */
    private fun resetChatViewState() {
        updateSendButton(false)
        chatViewHolder.contentView.x = 0f
        chatViewHolder.contentView.alpha = 1f
        chatViewHolder.loadingView.visibility = View.GONE
        chatViewHolder.bottomContainer.visibility = View.VISIBLE
        chatViewHolder.ratingView.animate().scaleX(1f).setDuration(0L).start()
        chatViewHolder.ratingView.animate().scaleY(1f).setDuration(0L).start()
    }

    /**
     * Adds a ReopenQuestion message stamped with the server time and returns that time; callers
     * reuse it as the chat's session id or last message time and, as text, as the question id for
     * sendQuestionAnswer.
     */
    private fun reopenChat(text: String): Long {
        val reopenMessageTime = TimeUtils.getServerTime()
        val message = MessageBuilder.buildMessage(salesIQChat, text, reopenMessageTime, Settings.getVisitorName(), Settings.getVisitorId(), null, ChatMessage.MessageType.ReopenQuestion, ChatMessage.MessageStatus.Sending)
        if (message != null) {
            chatViewModel.syncState(message)
        }
        return reopenMessageTime
    }

    /**
     * Records consent and saves the chat, then sends its question through showProactiveQuestion.
     */
    private fun resetAndLoadChat(chat: Chat) {
        saveGdprConsent()
        showProactiveQuestion(chat)
    }

    /**
     * Applies the configured language: "zh_TW" in any case becomes Locale("zh", "TW"), "id"
     * becomes Locale("in"), anything else Locale(language). A blank or null language changes
     * nothing, and any failure is logged.
     */
    private fun updateLocale() {
        runCatching {
            val mLanguage: String? = Settings.getLanguage()
            if (mLanguage != null && mLanguage.trim().isNotEmpty()) {
                val locale: Locale
                if (mLanguage.equals("zh_TW", ignoreCase = true) || mLanguage.equals("zh_tw", ignoreCase = true)) {
                    locale = Locale("zh", "TW")
                } else if (mLanguage.equals("id", ignoreCase = true)) {
                    locale = Locale("in")
                } else {
                    locale = Locale(mLanguage)
                }

                // The default locale and this fragment's resources are both updated, so later
                // getString calls use the language.
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                resources.updateConfiguration(config, null)
            }
        }.exceptionOrNull()?.let { throwable ->
            Settings.log(throwable)
        }
    }

    /**
     * Starts a chat from the first typed text: a new UUID conversation id and a new Chat under
     * "temp_chid" holding the question, saved and read back (falling back to "trigger_temp_chid").
     * The agent name comes from the chat header, else the lead header, and a blank name becomes
     * the default.
     */
    private fun startNewChat(str: String) {
        val newConversationId = UUID.randomUUID().toString()
        conversationId = newConversationId
        chatViewModel.updateChatId(newConversationId, "temp_chid")
        val currentTimeMillis = TimeUtils.getServerTime()
        val chat = Chat(newConversationId, "temp_chid", null, currentTimeMillis, 1)
        chat.setQuestion(str)
        val chatHeaderDTO = ChatState.getChatHeader()
        val leadHeaderDTO = ChatState.getLeadHeader()
        var agentName: String? = null

        // A missing or blank header name falls back to the default agent name
        if (chatHeaderDTO.isNotNull()) {
            agentName = chatHeaderDTO.name
            if (agentName == null || agentName.trim().isEmpty()) agentName = getString(StringIds.default_agent_name)
        } else if (leadHeaderDTO.isNotNull()) {
            agentName = leadHeaderDTO.name
            if (agentName == null || agentName.trim().isEmpty()) agentName = getString(StringIds.default_agent_name)
        }

        chat.setTime(TimeUtils.getServerTime())
        ChatProvider.saveChat(chat)
        salesIQChat = Settings.getChat("temp_chid")
        if (salesIQChat == null) {
            salesIQChat = Settings.getChat("trigger_temp_chid")
        }
        val message = ChatMessage.create(chat.conversationId, chat.departmentId, chat.chid, ChatMessage.MessageType.Question, ChatMessage.MessageStatus.Sending, chat.time, Settings.getString(chat.time), str, chat.time, chat.time, Settings.getVisitorName(), Settings.getVisitorId())
        // Without an assigned agent and without a valid chat or lead header, the question shows as
        // sent and the form starts; otherwise the first department is taken, the agent name is set
        // when one is assigned, and the stored question is sent through confirmThenSend.
        if (!ChatState.hasAssignedAgent() && !Settings.isValidChatHeader(chatHeaderDTO) && !Settings.isValidLeadHeader(leadHeaderDTO)) {
            chatViewModel.operatorMessagesState(message.copy(status = ChatMessage.MessageStatus.Sent))
            // The chat waits in status 5 while the app's form asks its questions.
            salesIQChat?.setStatus(5)
            ChatProvider.updateChat(salesIQChat)
            sendChatMessage(false)
        } else {
            chatViewModel.syncState(message)
            ChatState.setChatPending(false)
            // Takes the first department DepartmentUtils returns.
            val departmentDTO = DepartmentUtils.getDepartments(false, null)[0]
            chat.setDepartmentId(departmentDTO.id)
            chat.setDepartmentName(departmentDTO.name)
            if (ChatState.hasAssignedAgent()) {
                chat.setAgentName(agentName)
            }
            chat.setTime(TimeUtils.getServerTime())
            ChatProvider.saveChat(chat)
            salesIQChat = Settings.getChat("temp_chid")
            val chatViewModel = this.chatViewModel
            confirmThenSend(chat, chatViewModel.getMessage(chat.chid), false)
        }
    }

    /**
     * Called from onPause: keeps non-blank typed text as the chat's message for chats not in
     * status 4 and not closed.
     */
    private fun sendTypedMessage() {
        if (salesIQChat.isNotNull() && salesIQChat?.status != 4 && !Settings.isChatClosed()) {
            val messageEdit = chatViewHolder.messageEdit.text.toString()
            if (messageEdit.trim().isNotEmpty()) {
                salesIQChat?.setMessage(messageEdit)
                ChatProvider.saveChat(salesIQChat)
            }
        }
    }

    /**
     * Without an activity nothing happens. With a rationale to show, a dialog opens and dismissing
     * it replays 302 through onDismissDialog; otherwise the camera permission is requested with
     * 302.
     */
    private fun requestCameraPermission() {
        if (activity == null) return

        if (PermissionHelper.shouldShowRationale(Manifest.permission.CAMERA)) {
            val context: Context? = activity
            PermissionHelper.showPermissionDialog(activity, 301, context?.getString(StringIds.camera_permission_message))
                .setOnDismissListener { dialog ->
                    onDismissDialog(this, dialog)
                }
        } else {
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA), 302)
        }
    }

    /**
     * Posts the form's opening messages into the list. Their time is one second ahead of now, so
     * they carry a later time than a message just created from the current clock. A chat form
     * posts its question after 3000 ms; without one, the pre-chat form posts a title message and
     * an inline form. The current chat must exist.
     */
    private fun sendChatMessage(isFormSubmission: Boolean) {
        chatViewHolder.messageInput.setText("")
        val registry = ChatPrefs.getChatForm()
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
        val temp = ChatMessage.factory.createWithMeta(
            salesIQChat!!.convID,
            salesIQChat?.visitorId,
            salesIQChat!!.chid,
            ChatMessage.MessageType.Text,
            ChatMessage.MessageStatus.Sent,
            timestamp,
            timestamp.toString(),
            formQuestion?.text,
            timestamp,
            timestamp,
            null,
            null,
            metaCopy
        )

        // Sender id and name: with isFormSubmission the attender's id and name are used, else
        // "form_sender" and the form's sender name, and a blank name falls back to the default
        // sender string.
        if (StreamUtils.isNotNull(registry)) {
            var msg: ChatMessage = temp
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
                firstName = registry.senderName
            }
            if (firstName == null || firstName.trim { it <= ' ' }.isEmpty()) {
                firstName = getString(StringIds.default_sender_name)
            }
            // Outside status 7 the form is marked as shown.
            if (salesIQChat?.status != 7) {
                ChatSession.markFormShown()
            }
            msg = msg.copy(
                sender = lastName,
                displayName = firstName,
                isMasked = mask
            )
            // A question with suggestions is posted as built; one with a field gets request and
            // temp ids from the time string; a question with neither posts nothing.
            if (StreamUtils.isNotNull(registry.question) && StreamUtils.isNotNull(registry.question.suggestions)) {
                chatViewModel.postMessage(msg, 3000L)
            } else if (StreamUtils.isNotNull(registry.question) && StreamUtils.isNotNull(registry.question.field)) {
                msg = msg.copy(
                    messageType = ChatMessage.MessageType.Text,
                    requestId = timestamp.toString(),
                    tempId = timestamp.toString(),
                    createdTimeMillis = timestamp,
                    lastUpdatedTimeMillis = timestamp,
                    meta = metaCopy
                )
                chatViewModel.postMessage(msg, 3000L)
            }
        } else {
            // Pre-chat form: marked shown at once, whatever the status.
            ChatSession.markFormShown()

            val salesIQForm = ChatPrefs.getPreChatForm()
            var proposedMessage: ChatMessage = temp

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

            val gson = converter
            val jsonObject = JsonObject()
            jsonObject.addProperty("hide_input", true)
            // The inline form's meta carries hide_input true, which isAwaitingAgent reads as a
            // reason to block input.
            val meta = JsonParser.fromJson(gson, jsonObject, ChatMessage.Meta::class.java)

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
                messageStatus = ChatMessage.MessageStatus.Sent,
                text = firstWelcomeMessage,
                sender = lastName,
                displayName = firstName,
                isMasked = mask
            )

            // The second message is one millisecond later than the title: a time of 11,000 gives
            // 11,000 for the title and 11,001 for the inline form.
            val messageList = ArrayList<ChatMessage>()
            // Title message followed by the inline form
            messageList.add(proposedMessage)
            messageList.add(proposedMessage
                .copy(
                    messageType = ChatMessage.MessageType.InlineForm,
                    requestId = (timestamp + 1).toString(),
                    text = getString(StringIds.inline_form_text),
                    createdTimeMillis = timestamp + 1,
                    lastUpdatedTimeMillis = timestamp + 1,
                    meta = meta,
                    timestamp = timestamp + 1
                ))
            chatViewModel.postMessages(messageList, 3L)
        }
    }

    /**
     * Sends an answer to the form's question: optionally shows it as a Sending message, updates
     * the visitor's name, email or phone when the question's field is "visitor_name",
     * "visitor_email" or "visitor_phone" (case ignored), clears the input, and sends through
     * MessageSender with the time as message id.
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
                ChatMessage.MessageType.Text,
                ChatMessage.MessageStatus.Sending
            )
            if (StreamUtils.isNotNull(message)) {
                chatViewModel.postMessage(message)
            }
        }
        val chatForm = ChatPrefs.getChatForm()
        if (StreamUtils.isNotNull(chatForm)) {
            val question = chatForm.question
            if (StreamUtils.isNotNull(question?.field)) {
                // The answered field decides which visitor detail gets updated
                val fieldName = chatForm.question.field.name
                if (fieldName != null && fieldName.equals("visitor_name", true)) {
                    SalesIQ.Visitor.setName(text)
                } else if (fieldName != null && fieldName.equals("visitor_email", true)) {
                    SalesIQ.Visitor.setEmail(text)
                } else if (fieldName != null && fieldName.equals("visitor_phone", true)) {
                    SalesIQ.Visitor.setContactNumber(text)
                }
            }
        }
        resetInputState()
        val sender = MessageSender(salesIQChat, ChatSession.getVisitorId(), text, messageTime.toString())
        sender.setListener(this)
        sender.start()
    }

    /**
     * Starts the conversation for a typed question. Offline with the form flow shows the form
     * alert. With the form flow but no department or filled pre-chat form and no bot form, the
     * question is stored with status 7 (1 when triggered) and its time saved under
     * "proactive_question_time", which showProactiveQuestion reads later.
     */
    private fun startConversation(question: String?) {
        if (ChatSession.isOfflineMode() && ChatSession.isFormFlowEnabled()) {
            showOfflineForm()
            return
        }
        if (ChatSession.isFormFlowEnabled()) {
            val hasDepartment = StreamUtils.isNotNull(salesIQChat) &&
                StreamUtils.isNotNull(salesIQChat?.departmentName) &&
                ChatSession.isFormFilled(ChatPrefs.getPreChatForm())
            if (!hasDepartment && !ChatSession.isBotFormEnabled(ChatPrefs.getChatForm())) {
                salesIQChat?.setDraft("")
                salesIQChat?.status = if (!ChatPrefs.isTriggered()) 7 else 1
                salesIQChat?.question = question
                val provider = ChatProvider
                provider.saveChat(salesIQChat)
                val questionTime = TimeUtils.getCurrentTime()
                val chat = salesIQChat
                val message = MessageBuilder.createMessage(
                    chat,
                    chat?.question,
                    questionTime,
                    ChatSession.getVisitorName(),
                    ChatSession.getVisitorEmail(),
                    "",
                    ChatMessage.MessageType.Question,
                    ChatMessage.MessageStatus.Sent
                )
                val preferences = AppPreferences.getPreferences()
                val editor = preferences?.edit()
                editor?.putString("proactive_question_time", questionTime.toString())
                editor?.apply()
                // A triggered chat skips the form: the first department is taken and the chat
                // connects at once.
                if (ChatPrefs.isTriggered()) {
                    if (message != null) {
                        chatViewModel.insertMessage(message)
                    }
                    ChatPrefs.setTriggered(false)
                    val department = DepartmentUtils.getDepartments(false, null)[0]
                    salesIQChat?.setDepartmentId(department.id)
                    salesIQChat?.departmentName = department.name
                    provider.saveChat(salesIQChat)
                    connectToDepartment(salesIQChat)
                    return
                }
                // With direct questions enabled the question goes straight out as the form answer,
                // the message id parsed as its time.
                if (ChatSession.isDirectQuestionEnabled() && StreamUtils.isNotNull(question)) {
                    if (message != null) {
                        chatViewModel.insertMessage(message)
                    }
                    sendFormAnswer(question, false, StreamUtils.parseLong(message?.messageId))
                    return
                }
                // Otherwise the question shows as sent, is marked pending and the form starts.
                val sentMessage = message?.copy(messageStatus = ChatMessage.MessageStatus.Sent)
                if (sentMessage != null) {
                    chatViewModel.insertMessage(sentMessage)
                }
                ChatSession.markQuestionPending()
                sendChatMessage(false)
                return
            }
        }
        // Without the form flow the chat becomes status 1 and starts in the session's chat mode.
        salesIQChat?.setDraft("")
        salesIQChat?.status = 1
        salesIQChat?.question = question
        startChat(salesIQChat, ChatSession.getChatMode())
    }

    /**
     * Sends a card reply: the list scrolls to the newest row, card data (when given) goes into
     * meta as "card_data", the message is posted and the chat's last message time updated. The
     * send needs the chat's chid and remoteChatId; without them the message only shows. A null
     * text does nothing.
     */
    internal fun sendCardMessage(text: String?, cardData: ChatMessage.Meta.CardData? = null) {
        if (StreamUtils.isNotNull(text)) {
            if (StreamUtils.isNotNull(chatViewHolder.messageList)) {
                chatViewHolder.messageList.scrollToPosition(0)
            }
            val messageTime = TimeUtils.getCurrentTime()
            val meta = if (cardData != null) {
                val gson = converter
                val jsonObject = JsonObject()
                jsonObject.add("card_data", converter.toJsonTree(cardData))
                JsonParser.fromJson(gson, jsonObject, ChatMessage.Meta::class.java)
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
                chatViewModel.postMessage(message)
            }
            salesIQChat?.setLastMessageTime(messageTime)
            if (StreamUtils.isNotNull(message)) {
                sendMessage(salesIQChat, message)
            }
        }
    }

    /**
     * Consent dialog for a typed text: cancelling or declining puts the text back in the input,
     * accepting calls listener. With a privacy URL, "learn more" becomes a link after one space:
     * for a 40-character consent text the link covers index 41 to the end. Buttons are tinted once
     * shown.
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
        if (TextUtils.isEmpty(privacyUrl)) {
            consentText?.text = consentMessage
        } else {
            // "Learn more" is appended after the consent text as a link
            val spannable = SpannableString("$consentMessage $learnMore")
            spannable.setSpan(LearnMoreSpan(privacyUrl, this), consentMessage.length + 1, spannable.length, 33)
            spannable.setSpan(
                ForegroundColorSpan(ColorUtils.getAccentColor(activity)),
                consentMessage.length + 1,
                spannable.length,
                18
            )
            consentText?.text = spannable
        }
        builder?.setOnCancelListener { di -> onInputDialogCancel(message, di) }
        builder?.setPositiveButton(StringIds.consent_accept, listener)
        builder?.setNegativeButton(StringIds.consent_decline) { di, which -> onRestoreInputClick(message, di, which) }
        if (builder != null) {
            dialog = builder.create()
        }
        if (dialog != null) {
            val shownDialog = dialog
            dialog.setOnShowListener { di -> onDialogShown(shownDialog, di) }
        }
        dialog?.show()
    }

    /**
     * Queue countdown started by startCountdown and cancelled in onPause and updateQueueStatus.
     */
    private var chatCloseTimer: ChatCountdownTimer? = null

    /**
     * Loads on first read and needs the fragment attached then, as requireContext throws
     * otherwise.
     */
    private val animationQueue: Lazy<Animation> = lazy { AnimationUtils.loadAnimation(requireContext(), R.anim.slide_up) }

    /**
     * Runs chatCloseTimer for the remaining queue seconds. An old timer is cancelled first, so
     * only one runs. 45 seconds left gives 45,000 ms.
     */
    private fun startCountdown(time: Long, duration: Int) {
        val delta = Settings.getRemainingSeconds(time, duration)

        if (StreamUtils.isNotNull(chatCloseTimer)) {
            chatCloseTimer!!.cancel()
        }
        // Time already over also starts the wait timer, which two seconds later starts
        // countdownTimer for position × average wait.
        if (delta < 0) {
            startWaitTimer()
        }
        // a negative remaining time lets the timer run without limit
        chatCloseTimer = ChatCountdownTimer(
            if (delta * 1000 < 0) Long.MAX_VALUE else delta * 1000,
            1000
        )
        chatCloseTimer?.setListener(this)
        chatCloseTimer?.start()
    }

    /**
     * Sends a stored message through the view model; nothing happens unless the chat has both chid
     * and remoteChatId, so a chat not yet started on the server only shows the message.
     */
    private fun sendMessage(chat: Chat?, message: ChatMessage) {
        if (StreamUtils.isNotNull(chat?.chid) && StreamUtils.isNotNull(chat?.remoteChatId)) {
            chatViewModel.sendChatMessage(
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

    private fun tintDialogButtonsActivity(dialog: AlertDialog, dialogInterface: DialogInterface) {
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setTextColor(ColorUtils.getAccentColor(activity))

        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setTextColor(ColorUtils.getAccentColor(activity))
    }

    /**
     * Sends typed text by chat status: no chat starts one (startNewChat); 2 sends, after an
     * optional confirmation; 7 starts the conversation; 6 sends a question; 3 or 4 reopen; 1 or 5
     * send to the waiting chat. Any other status does nothing. Only the no-chat, 7 and 6 branches
     * reach the queue and view updates at the end.
     */
    private fun sendMessageText(enteredTextMessage: String) {
        if (!consentPending) { consentPending = true }
        draftText = ""

        if (salesIQChat == null) {
            startNewChat(enteredTextMessage)
        } else if (2 == (salesIQChat?.status)) {
            // When confirmation applies, the positive button sends the sanitized text and the
            // negative the text as typed, both as card messages.
            if (Settings.shouldConfirmBeforeSending() && Settings.needsConfirmation(enteredTextMessage)) {
                val dialog: AlertDialog.Builder? = activity?.let { DialogUtils.createBuilder(it) }
                dialog?.setMessage(StringIds.confirm_message)
                dialog?.setPositiveButton(StringIds.confirm_positive) { _, _ ->
                    retryWithTrimmedText(
                        enteredTextMessage
                    )
                }
                dialog?.setNegativeButton(
                    StringIds.confirm_negative) { _, _ ->
                    retryWithText(
                        enteredTextMessage
                    )
                }
                val confirmDialog: AlertDialog? = dialog?.create()
                if (confirmDialog != null) {
                    confirmDialog.setOnShowListener { tintDialogButtonsActivity(confirmDialog, it) }
                    confirmDialog.show()
                }
            } else sendPendingText(enteredTextMessage)
            return
        } else if (7 == (salesIQChat?.status)) {
            chatViewHolder.msgEditText.setText("")
            startConversation(enteredTextMessage)
        } else if (6 == (salesIQChat?.status)) {
            chatViewHolder.msgEditText.setText("")
            sendQuestionText(enteredTextMessage)
        } else if (4 == (salesIQChat?.status) || 3 == (salesIQChat?.status)) {
            // Reopening clears the attender and department, adds the reopen question, takes its
            // time as session id, sets status 1, saves, tells listeners to refresh, drops old
            // feedback messages and sends the question.
            actionBar?.setTitle(
                StringIds.reopen_title)
            salesIQChat?.setAttenderId("")
            salesIQChat?.setAttenderName("")
            salesIQChat?.setAttenderEmail("")
            salesIQChat?.setAttenderImage("")
            salesIQChat?.setDepartmentName("")
            chatViewHolder.msgEditText.setText("")
            val sessionId = reopenChat(enteredTextMessage)
            salesIQChat?.setSessionId(sessionId)
            salesIQChat?.setStatus(1)
            ChatProvider.saveChat(salesIQChat)
            val broadcastIntent = Intent("receivelivechat")
            broadcastIntent.putExtra("message", "refreshchat")
            broadcastIntent.putExtra("chid", salesIQChat?.chid)
            val application = SalesIQ.getApplicationManager()?.application
            if (application != null) {
                LocalBroadcastManager.getInstance(application).sendBroadcast(broadcastIntent)
            }

            val chatId = salesIQChat?.chid
            chatId?.let {
                chatViewModel.removeMessagesByType(it, MessageType.Feedback)
                sendQuestionAnswer(it, enteredTextMessage, sessionId.toString())
            }
            return
        } else if (1 == (salesIQChat?.status) || 5 == (salesIQChat?.status)) {
            // With deferred chats the text is the answer to the form's question.
            if (Settings.isDeferredChatEnabled()) {
                sendDeferredMessage(enteredTextMessage, true)
                return
            }
            salesIQChat?.setAttenderId("")
            salesIQChat?.setQuestion(enteredTextMessage)
            ChatProvider.saveChat(salesIQChat)

            chatViewHolder.msgEditText.setText("")
            val messageTime = TimeUtils.currentTime()
            val message = ChatMessage.create(
                salesIQChat!!.visitorId, salesIQChat?.remoteChatId, salesIQChat!!.chid,
                MessageType.Text,
                MessageStatus.Sending,
                messageTime,
                Settings.getString(messageTime), enteredTextMessage, messageTime, messageTime, Settings.getSenderName(), Settings.getSenderInfo()
            )

            // A chat under a temporary id is started first through confirmThenSend, with isRetry
            // true so the message also goes into the list; a started chat gets it directly.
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
        dialogInterface: DialogInterface) {
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val context = this.context
        negativeButton.setTextColor(
            ColorUtils.resolveColor(context, AttrIds.dialog_button_color)
        )

        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setTextColor(ColorUtils.resolveColor(context, AttrIds.dialog_button_color))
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

    /**
     * Sets the attachment-feature send container: 50 dp wide, clickable and tinted active when
     * isSendEnabled, else inert and tinted disabled; without the feature it shrinks to 0 dp and is
     * inert.
     */
    private fun updateSendButton() {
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
                chatViewHolder.sendButtonIcon.alpha = 0.38f
            }
            // The icon tint is resolved from the context, so it is skipped when there is no context.
            if (StreamUtils.isNotNull(context)) {
                val color = if (sendEnabled) AttrIds.send_icon_color else AttrIds.send_icon_disabled_color
                chatViewHolder.sendButtonIcon.drawable.setColorFilter(
                    ColorUtils.resolveColor(
                        this.context,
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

    /**
     * Stores "chat_gdpr_consent" true, which sendMessageWithConsent and checkGdprConsent read to
     * skip the consent dialog, then saves the chat.
     */
    private fun saveGdprConsent() {
        AppPreferences.getPreferences()?.edit()?.apply {
            this.putBoolean("chat_gdpr_consent", true)
            this.apply()
        }
        salesIQChat?.let { ChatProvider.saveChat(it) }
    }

    /**
     * Sending is allowed only when the app allows it. Without reply enabled the chat must exist
     * and not be in status 7, 6, 3 or 4. Then it must not await the agent, must not lack a remote
     * id while deferred chats are on, must not be "temp_chid", and its last message must not be a
     * typing row.
     */
    private fun isSendEnabled(): Boolean {
        var enabled = false
        if (AppPreferences.canSendMessages()) {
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
                if (StreamUtils.isEmpty(salesIQChat?.remoteChatId) && Settings.isDeferredChatEnabled()) {
                    chatAllowed = false
                } else if (StreamUtils.isNotNull(salesIQChat)) {
                    if ("temp_chid".equals(salesIQChat?.chid, true)) {
                        chatAllowed = false
                    }
                }
                // no sending while the last message is a typing indicator
                if (StreamUtils.isNotNull(salesIQChat)) {
                    val value = chatViewModel.messagesState.value
                    if (value != null) {
                        val last: ChatMessage? = value.lastOrNull()
                        if (last != null && last.isTyping == true) {
                            // Returns false here, since enabled has not been set yet.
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

    private val blinkAnimation: Lazy<Animation> = lazy { AnimationUtils.loadAnimation(requireContext(), R.anim.slide_down) }

    private var scope: CoroutineScope? = null
    private val requestCode: Int = 0

    /**
     * The send button's path for typed text, chosen by status like sendMessageText: no chat
     * creates one under "temp_chid" and starts it; 2 sends to the operator, after a conversion
     * prompt when needed; 7 and 6 start or ask; 1 and 5 send a Question; 3 and 4 reopen. Others do
     * nothing.
     */
    private fun sendEnteredMessage(enteredTextMessage: String) {
        if (!consentPending) {
            consentPending = true
        }
        draftText = ""

        if (salesIQChat == null) {
            val chatId = UUID.randomUUID().toString()
            conversationId = chatId
            chatViewModel.loadChatIfChanged(chatId, "temp_chid")

            val now = TimeUtils.getServerTime()
            val chat = Chat(chatId, "temp_chid", null, now, 1)
            chat.setQuestion(enteredTextMessage)
            chat.setLastMessageTime(TimeUtils.getServerTime())

            // When chat storage is skipped the chat is kept only in memory as the current chat.
            if (!Settings.shouldSkipChatStorage()) ChatProvider.saveChat(chat) else salesIQChat = chat

            chatViewHolder.messageInput.setText("")
            startChat(chat, enteredTextMessage, null)
        } else if (salesIQChat?.status == 2) {
            // Accept sends the converted text, decline the text as typed; both clear the input.
            if (Settings.isMessageConversionEnabled() && Settings.needsConversion(enteredTextMessage)) {
                val builder = activity?.let { DialogUtils.createAlertDialogBuilder(it) }
                builder?.setMessage(StringIds.convertMessagePrompt)
                builder?.setPositiveButton(StringIds.convertMessageAccept) { _, _ ->
                    chatViewHolder.messageInput.setText("")
                    sendQuestion(Settings.convertMessage(enteredTextMessage))
                }
                builder?.setNegativeButton(StringIds.convertMessageDecline) { _, _ ->
                    chatViewHolder.messageInput.setText("")
                    sendQuestion(enteredTextMessage)
                }
                val multiChoiceDialog = builder?.create()

                if (multiChoiceDialog != null) {
                    multiChoiceDialog.setOnShowListener {
                        multiChoiceDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getThemeColor(activity))
                        multiChoiceDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getThemeColor(activity))
                    }
                }

                multiChoiceDialog?.show()
                return
            }
            sendPendingMessage(enteredTextMessage)
            return
        } else if (salesIQChat?.status == 7) {
            chatViewHolder.messageInput.setText("")
            startConversation(enteredTextMessage)
        } else if (salesIQChat?.status == 6) {
            chatViewHolder.messageInput.setText("")
            sendQuestionText(enteredTextMessage)
        } else if (salesIQChat?.status == 1 || salesIQChat?.status == 5) {
            salesIQChat?.setAgentName("")

            if (!Settings.shouldSkipChatStorage()) {
                ChatProvider.saveChat(salesIQChat)
            }

            val messageTime = TimeUtils.getServerTime()

            val chatId = salesIQChat?.chatId
            // A chat without chatId gives no message: the question is set to null and nothing is
            // sent.
            val message = if (chatId != null) {
                ChatMessage.create(
                    salesIQChat!!.conversationId, salesIQChat?.sessionId, chatId,
                    ChatMessage.MessageType.Question,
                    ChatMessage.MessageStatus.Sending, messageTime, Settings.getString(messageTime),
                    enteredTextMessage, messageTime, messageTime, Settings.getCurrentUserId(), Settings.getCurrentUserName()
                )
            } else null

            salesIQChat?.setQuestion(message?.message)

            // A started chat gets the message directly; a temporary id goes through
            // confirmThenSend with isRetry true, which also adds it to the list.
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
            // Reopen: the agent details are cleared, the keyboard hidden and a reopen question
            // added; its time becomes the last message time, status 1 is saved, listeners are told
            // to refresh, feedback messages are dropped and the question sent.
            actionBar?.setTitle(StringIds.reopenChatTitle)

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
            ChatProvider.saveChat(salesIQChat)

            val chatIntent = Intent("receivelivechat").apply {
                putExtra("message", "refreshchat")
                putExtra("chid", salesIQChat?.chatId)
            }

            SalesIQ.getApplicationManager()?.application?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(chatIntent)
            }

            salesIQChat?.chatId?.let {
                chatViewModel.deleteMessageByType(it, ChatMessage.MessageType.Feedback)
                sendQuestionAnswer(it, enteredTextMessage, reopenChatTime.toString())
            }
            return
        } else {
            return
        }
        updateQueueStatus()
        updateViewState()
    }

    /**
     * Puts text in the input with the cursor at the end and refreshes the send button directly,
     * which also covers times when this fragment is not the input's TextWatcher.
     */
    private fun setInputText(editText: EditText, text: String?) {
        editText.setText(text)
        editText.setSelection(editText.length())
        updateSendButton(false)
    }

    @JvmName("setInputTextOf")
    private fun EditText.setInputText(text: String?) = setInputText(this, text)

    /**
     * Whether typed text may be sent. The input must be non-blank and the agent not awaited. Then
     * the last message decides: a typing row, or with sending restricted a message of the current
     * user, passes only when it is the user's own, a session is active and 30 seconds have passed
     * since its clientTime.
     */
    private fun canSendMessage(): Boolean {
        if (!AppPreferences.isChatAvailable()) {
            return false
        }
        if (StreamUtils.isNotNull(salesIQChat)) {
            var canSend = if (!Settings.isSendRestricted() && salesIQChat?.status != 6) {
                chatViewHolder.messageInput.text.toString().trim { it <= ' ' }.length > 0
            } else {
                chatViewHolder.messageInput.text.toString().trim { it <= ' ' }.length > 0
            }
            if (canSend) {
                canSend = !isAwaitingAgent()
            }
            if (canSend) {
                val messages = chatViewModel.messagesState.value ?: return canSend
                val chatMessage = messages.lastOrNull() ?: return canSend
                val currentUserId = Settings.getCurrentUserId()
                if ((!Settings.isSendRestricted() || !StreamUtils.isNotNull(currentUserId) ||
                        !currentUserId.equals(chatMessage.sender, ignoreCase = true)) &&
                    chatMessage.isTyping != true
                ) {
                    return canSend
                }
                if (!StreamUtils.isNotNull(currentUserId) ||
                    !currentUserId.equals(chatMessage.sender, ignoreCase = true) ||
                    !StreamUtils.isNotNull(ChatPrefs.getActiveSession())
                ) {
                    return false
                }
                // Sending stays blocked for 30 seconds after this message's time
                if (chatMessage.clientTime + 30000 >= TimeUtils.getServerTime()) {
                    // Example: clientTime 100,000 ms and server time 120,000 ms give 130,000 ≥
                    // 120,000, so sending waits; from 130,001 ms it may go.
                    return false
                }
            } else {
                // With blank input or an awaited agent: statuses other than 1 refuse; status 1
                // returns true when a current user id exists and the input is not blank.
                if (salesIQChat?.status != 1) {
                    return canSend
                }
                if (!StreamUtils.isNotNull(Settings.getCurrentUserId())) {
                    return false
                }
                if (chatViewHolder.messageInput.text.toString().trim { it <= ' ' }.length <= 0) {
                    return false
                }
            }
        } else {
            // Without a chat, a current user id and non-blank input are enough.
            if (!StreamUtils.isNotNull(Settings.getCurrentUserId())) {
                return false
            }
            if (chatViewHolder.messageInput.text.toString().trim { it <= ' ' }.length <= 0) {
                return false
            }
        }
        return true
    }

    /**
     * Sets the send button's icon and whether it reacts. With blank input and attachments allowed
     * it shows the attach icon, tinted by isSendEnabled; otherwise the send icon. fireEvent true
     * always disables it. With fireEvent false it is enabled when the attach icon shows and
     * sending is allowed, or when canSendMessage holds.
     */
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

        if ((!showAttach || !canSendQuestion || fireEvent) && (!canSendMsg || fireEvent)) {
            chatViewHolder.sendButton.setOnClickListener(null)
            chatViewHolder.sendButton.setOnTouchListener(null)
            chatViewHolder.sendButton.setBackgroundResource(0)
            chatViewHolder.sendIcon.alpha = 0.52f
        } else {
            // Enabled, the button also takes this fragment's touch listener, which turns a press
            // on a blank input into a voice recording (onTouch).
            chatViewHolder.sendButton.setOnClickListener(this)
            chatViewHolder.sendButton.setOnTouchListener(this)
            Settings.applyClickBackground(chatViewHolder.sendButton)
            chatViewHolder.sendIcon.alpha = 1.0f
        }
    }

    private fun shouldShowAttachButton(): Boolean =
        isFeatureEnabled() && isMessageEmpty() && Settings.isAttachmentAllowed()

    private fun isFeatureEnabled(): Boolean = Settings.isAttachmentEnabled()

    /**
     * Shows a send preview over the activity window and sends on confirmation. With no activity
     * the inflater cast throws and the catch only logs, so nothing shows. The view is added
     * through WindowManager at the screen's size; close removes it, send removes it and uploads.
     */
    private fun shareConfirmation(
        fileName: String?,
        mimeType: String?,
        stream: InputStream?,
        fileSize: Long
    ) {
        mainThreadCoroutineScope.launch {
            try {
                val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(LayoutRes.share_preview, null)
                val preview = view.findViewById<ZoomableImageView>(IdRes.share_preview_image)
                val close = view.findViewById<ImageView>(IdRes.share_preview_close)
                val send = view.findViewById<FrameLayout>(IdRes.share_preview_send)
                send.background = ColorUtils.createBackground(1, ColorUtils.getAttrColor(send.context, AttrIds.share_send_background))
                val sendIcon = view.findViewById<ImageView>(IdRes.share_preview_send_icon)
                sendIcon.setImageDrawable(ChatSession.getTintedDrawable(send.context, DrawableRes.ic_send, -1))
                val sharingTitle = view.findViewById<TextView>(IdRes.share_preview_title)
                val previewTypefaceSpan = TypefaceSpan(AppPreferences.getTypeface())
                var previewTitle =
                    SpannableString(sharingTitle.context.getString(StringIds.share_preview_title))
                previewTitle.setSpan(
                    previewTypefaceSpan,
                    0,
                    previewTitle.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sharingTitle.setText(previewTitle)
                val file = Ref.ObjectRef<File>()
                val messageTime = TimeUtils.getCurrentTime()
                // Mime types that pass this check show a decoded preview of the stream; all other
                // mime types get the generic file icon.
                if (mimeType != null && mimeType.startsWith("image", false)) {
                    val shareTypefaceSpan = TypefaceSpan(AppPreferences.getTypeface())
                    var shareTitle =
                        SpannableString(sharingTitle.context.getString(StringIds.share_image_title))
                    shareTitle.setSpan(
                        shareTypefaceSpan,
                        0,
                        shareTitle.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sharingTitle.setText(shareTitle)
                    val drawable = Ref.ObjectRef<Drawable?>()
                    // The stream is saved to a file and the preview decoded from it, off the main thread; the
                    // upload then takes the file, as the stream can be read only once.
                    withContext(Dispatchers.IO) {
                        file.element = FileNameResolver.saveStream(stream, FileNameResolver.buildName(fileName, messageTime))
                        drawable.element = Drawable.createFromPath(file.element?.absolutePath)
                    }.apply {
                        drawable.element?.let { res -> preview.setImageDrawable(res) }
                    }
                } else {
                    val shareTypefaceSpan = TypefaceSpan(AppPreferences.getTypeface())
                    var shareTitle =
                        SpannableString(sharingTitle.context.getString(StringIds.share_file_title))
                    shareTitle.setSpan(
                        shareTypefaceSpan,
                        0,
                        shareTitle.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sharingTitle.setText(shareTitle)
                    preview.setImageDrawable(
                        AppCompatResources.getDrawable(
                            preview.context,
                            DrawableRes.ic_file
                        )
                    )
                }
                // Not focusable and not touch-modal: the overlay takes no key input and touches
                // outside it go to the windows behind.
                val layoutParam = WindowManager.LayoutParams()
                layoutParam.height = AppPreferences.getScreenHeight()
                layoutParam.width = AppPreferences.getScreenWidth()
                layoutParam.type = WindowManager.LayoutParams.TYPE_APPLICATION
                layoutParam.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                val windowManager =
                    activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                windowManager?.addView(view, layoutParam)
                close?.setOnClickListener {
                    windowManager?.removeViewImmediate(view)
                }
                send?.setOnClickListener {
                    windowManager?.removeViewImmediate(view)
                    try {
                        // An image's stream was saved to file.element for its preview; any
                        // other file goes up from its stream.
                        uploadFile(stream, file.element, mimeType, fileSize, fileName, messageTime)
                    } catch (throwable: Throwable) {
                        ChatSession.logException(throwable)
                    }
                }

            } catch (th: Throwable) {
                ChatSession.logException(th)
            }
        }
    }

    /**
     * Builds the chat's Question message and sends or queues it. With initiation type 1 and
     * consent stored as false, the consent dialog comes first; missing preferences give null,
     * which skips the dialog. isQueued (callers pass department availability) or no waiting time
     * sends through confirmThenSend; otherwise the chat session opens. Nothing runs without a
     * current chat.
     */
    private fun sendMessageWithConsent(
        chat: Chat?,
        text: String,
        id: Int,
        isQueued: Boolean,
        respondedMessage: ChatMessage.RespondedMessage?
    ) {
        val gdprPrefs = AppPreferences.getPreferences()
        val hasConsent = gdprPrefs?.getBoolean("chat_gdpr_consent", false)
        val message = Ref.ObjectRef<ChatMessage>()
        val messageTime = TimeUtils.getCurrentTime()
        salesIQChat?.let {
            message.element = ChatMessage.factory.create(
                it.convID,
                it.roomId,
                it.chid,
                ChatMessage.MessageType.Question,
                ChatMessage.MessageStatus.Sending,
                messageTime,
                ChatSession.getString(messageTime),
                text,
                messageTime,
                messageTime,
                ChatSession.getVisitorName(),
                ChatSession.getVisitorId(),
                respondedMessage
            )
            if (1 == id && hasConsent == false) {
                val alertBuilder = activity?.let { DialogUtils.newBuilder(it) }
                val consentInflater = activity?.getLayoutInflater()
                val consentView = consentInflater?.inflate(LayoutRes.gdpr_consent, null)
                alertBuilder?.setView(consentView)
                alertBuilder?.setTitle(getString(StringIds.gdpr_title))
                val consentTextView = consentView?.findViewById<TextView>(IdRes.gdpr_consent_text)

                consentTextView?.typeface = AppPreferences.getTypeface()
                consentTextView?.movementMethod = LinkMovementMethod.getInstance()

                var title = ChatSession.getConsentMessage()
                if (title == null || title.isEmpty()) {
                    title = getString(StringIds.gdpr_message)
                }
                val learnmore = getString(StringIds.livechat_gdpr_learnmore)
                val policyUrl = ChatSession.getPolicyUrl()
                if (TextUtils.isEmpty(policyUrl)) {
                    consentTextView?.setText(title)
                } else {
                    // The link starts one character after the title, skipping the space.
                    val consentText = SpannableString("$title $learnmore")
                    val clickableSpan = LearnMoreSpan(policyUrl, this)
                    consentText.setSpan(
                        clickableSpan,
                        title?.length!! + 1,
                        consentText.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    consentText.setSpan(
                        ForegroundColorSpan(ColorUtils.getThemeColor(activity)),
                        title.length + 1,
                        consentText.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    consentTextView?.text = consentText
                }
                var buttonTitle = ChatSession.getConsentAcceptText()
                var buttonContent = ChatSession.getConsentDeclineText()
                if (buttonTitle == null || buttonTitle.isEmpty()) {
                    buttonTitle = activity?.getString(StringIds.gdpr_accept)
                }
                if (buttonContent == null || buttonContent.isEmpty()) {
                    buttonContent = activity?.getString(StringIds.gdpr_decline)
                }
                // Accepting stores consent and the message, updates the chat, then sends or opens
                // the session as in the no-dialog branch.
                alertBuilder?.setPositiveButton(buttonTitle) { dialogInterface, i ->
                    saveGdprConsent()
                    chatViewModel.saveMessage(message.element)
                    ChatProvider.updateChat(it)
                    if (chat != null) {
                        var chatId: String?
                        if (isQueued || ChatSession.getWaitingTime() <= 0) {
                            confirmThenSend(chat, message.element, false)
                        } else {
                            chatId = chat.chid
                            openChatSession(chatId)
                        }
                    }
                    updateQueueStatus()
                }
                // Cancel and decline put the text back into the input.
                alertBuilder?.setOnCancelListener { dialog ->
                    this.onInputDialogCancel(
                        text,
                        dialog
                    )
                }
                alertBuilder?.setNegativeButton(buttonContent) { dialog: DialogInterface, which: Int ->
                    onRestoreInputClick(text, dialog, which)
                }
                val emailDialog = alertBuilder?.create()
                emailDialog?.setOnShowListener { dialog ->
                    tintDialogButtons(emailDialog)
                }
                emailDialog?.show()
            } else {
                chatViewModel.insertMessage(message.element)
                updateQueueStatus()
                if (chat != null) {
                    var chatId: String?
                    if (isQueued || ChatSession.getWaitingTime() <= 0) {
                        confirmThenSend(chat, message.element, false)
                    } else {
                        chatId = chat.chid
                        openChatSession(chatId)
                    }
                }

            }
        }
    }

    /**
     * Sends a typed question. Before the chat is started it goes to startChat; with a required or
     * pending form the form alert shows. Otherwise the chat moves to status 5: with a department
     * still pending the first department is taken and the stored question sent, else the form
     * starts. The message is then inserted.
     */
    private fun sendQuestionText(text: String) {
        var message: ChatMessage? = null
        if (ChatSession.isChatStarted()) {
            if (ChatSession.isFormPending() || ChatSession.isFormRequired()) {
                showFormAlert()
            } else {
                if (ChatSession.isChatStarted()) {
                    message = MessageBuilder.buildMessage(
                        salesIQChat, text, TimeUtils.getCurrentTime(), ChatSession.getVisitorName(),
                        ChatSession.getVisitorId(), null,
                        ChatMessage.MessageType.Question, ChatMessage.MessageStatus.Sent
                    )
                    if (ChatPrefs.isDepartmentPending()) {
                        ChatPrefs.setDepartmentPending(false)
                        val department = DepartmentUtils.getDepartments(true, null)[0]
                        salesIQChat?.setDepartmentId(department.getId())
                        salesIQChat?.setDepartmentName(department.getName())
                        salesIQChat?.setQuestion(text)
                        salesIQChat?.setStatus(5)
                        ChatProvider.updateChat(salesIQChat)
                        val chatId = salesIQChat?.chid
                        val question = chatId?.let {
                            chatViewModel.getQuestionMessage(it)
                        }
                        confirmThenSend(salesIQChat, question, false)
                        message = message?.copy(status = ChatMessage.MessageStatus.Sending)
                    } else {
                        salesIQChat?.setAttenderId("")
                        salesIQChat?.setStatus(5)
                        salesIQChat?.setQuestion(text)
                        ChatProvider.updateChat(salesIQChat)

                        sendChatMessage(true)
                    }
                }

                message?.run {
                    chatViewModel.insertMessage(this)
                }
            }
        } else {
            startChat(null, text, null)
        }
    }

    fun uploadFile(stream: InputStream?, file: File?, mimeType: String?, fileSize: Long, fileName: String?, messageTime: Long?, isVoiceNote: Boolean = false) {
        // The upload task is created and run on the IO dispatcher, so it stays off the main
        // thread.
        mainThreadCoroutineScope.launch (Dispatchers.IO){
            UploadFileTask(file, messageTime, stream, fileName, fileSize, mimeType,
                this@ChatFragment, isVoiceNote).invokeSuspend()
        }
    }

    private var countdownTimer: ChatCountdownTimer? = null

    /**
     * Sends a question that may answer a message (respondedMessage). With conversations enabled
     * but chat disabled or blocked the form alert shows. With conversations disabled the chat goes
     * to status 5 and starts. For the first question of an existing chat the first department is
     * taken and the question sent; later ones show the question and start the form.
     */
    private fun sendQuestion(text: String?, respondedMessage: ChatMessage.RespondedMessage? = null) {
        if (ChatSession.isConversationEnabled() && (ChatSession.isChatDisabled() || ChatSession.isChatBlocked())) {
            showFormAlert()
            return
        }
        if (!ChatSession.isConversationEnabled()) {
            salesIQChat?.status = 5
            ChatProvider.syncChat(salesIQChat)
            startChat(null, text, respondedMessage)
        }
        else if (StreamUtils.isNotNull(salesIQChat)) {
            if (ChatPrefs.isFirstQuestion()) {
                ChatPrefs.setFirstQuestion(false)
                val department = DepartmentUtils.getDepartments(true, null).get(0)
                salesIQChat?.deptid = department.id
                salesIQChat?.departmentName = department.name
                salesIQChat?.question = text
                salesIQChat?.status = 5
                ChatProvider.syncChat(salesIQChat)
                val messageTime: Long = TimeUtils.getServerTime()
                val chat = salesIQChat!!
                val conversationId = chat.conversationId
                val visitId = salesIQChat?.visitId
                val chid = salesIQChat!!.chid
                val messageType = MessageType.Question
                val status = MessageStatus.Sending
                val timeLabel = ChatSession.getString(messageTime)
                val message = ChatMessage.create(conversationId, visitId, chid, messageType, status, messageTime, timeLabel, text, messageTime, messageTime, ChatSession.getSenderName(), ChatSession.getSenderId())
                chatViewModel.addMessage(message)
                confirmThenSend(salesIQChat, message, false)
            }
            else {
                salesIQChat?.attenderName = ""
                salesIQChat?.status = 5
                salesIQChat?.question = text
                ChatProvider.syncChat(salesIQChat)
                val message = MessageBuilder.buildMessage(salesIQChat, text, TimeUtils.getServerTime(), ChatSession.getSenderName(), ChatSession.getSenderId(), null, MessageType.Question, MessageStatus.Sent)
                val repliedMessage = message?.copy(respondedMessage = respondedMessage)
                if (repliedMessage != null) {
                    chatViewModel.saveMessage(repliedMessage)
                }
                sendChatMessage(true)
            }
        }
    }

    private fun onInputDialogCancel(text: String?, dialog: DialogInterface?) {
        val editText: EditText = chatViewHolder.msgEditText
        setInputText(editText, text)
    }

    /**
     * Runs countdownTimer for the time left between startTime and endTime. With time left it
     * restarts the timer; with none, a chat not in status 2 asks the server for its status.
     * doOnResume calls this only for status 2, so there an elapsed countdown only cancels the old
     * timer.
     */
    private fun setTimerCountdown(startTime: Long, endTime: Long) {
        val time: Long
        var remaining: Int
        time = startTime
        remaining = ChatSession.getInteger(endTime)
        remaining = ChatSession.getRemainingSeconds(time, remaining)
        if (StreamUtils.isNotNull(countdownTimer)) {
            countdownTimer?.cancel()
        }
        if (remaining > 0) {
            countdownTimer = ChatCountdownTimer((remaining * 1000).toLong(), 1000L).also { it.setListener(this) }
            countdownTimer?.start()
        }
        else if (StreamUtils.isNotNull(salesIQChat)) {
            val chat = salesIQChat
            if (!(chat != null && chat.status == 2)) {
                val currentChat = salesIQChat
                ChatStatusTask(currentChat?.visitId, true).execute()
            }
        }
    }

    private fun onDialogDismiss(dialog: AlertDialog, dialogInterface: DialogInterface?) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(context, AttrIds.dialogButtonColor))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(context, AttrIds.dialogButtonColor))
    }

    private fun onRestoreInputClick(text: String?, di: DialogInterface, which: Int) {
        di.dismiss()
        val editText: EditText = chatViewHolder.msgEditText
        setInputText(editText, text)
    }

    /**
     * Whether input must wait for the agent or bot. It needs the chat and linearLayoutManager, and
     * reads the last message of chatViewModel.messages. A set flag is ignored for statuses 3 and
     * 4.
     */
    private fun isAwaitingAgent(): Boolean {
        var awaiting: Int
        if (StreamUtils.isNotNull(salesIQChat) && StreamUtils.isNotNull(linearLayoutManager)) {
            val value = chatViewModel.messages.value
            if (value != null) {
                val message: ChatMessage? = value.lastOrNull()
                if (message != null) {
                    val chat = salesIQChat
                    // Bot conversation: disabled input, a "pending" meta status under three
                    // minutes, or hideInput means waiting. For a pending message 60,000 ms old,
                    // pendingHandler redraws in 120,000 ms, when the window ends. Waiting for a
                    // reply, or a non-skippable "wait_for_user_input" action, also means waiting.
                    if (chat != null && chat.isBotConversation) {
                        awaiting = if (!message.isInputDisabled)
                            if (StreamUtils.isNotNull(message.meta)) {
                                val metaStatus = message.meta?.status
                                if (metaStatus != null && metaStatus.equals("pending", true)) {
                                    val elapsed = TimeUtils.getServerTime() - message.time
                                    if (elapsed < 180000L) {
                                        // re-check once the three-minute pending window has passed
                                        pendingHandler?.removeMessages(0)
                                        pendingHandler?.sendEmptyMessageDelayed(0, (180000 - elapsed))
                                        1
                                    }
                                    else {
                                        0
                                    }
                                }
                                else if (message.meta?.hideInput == true) {
                                    1
                                }
                                else {
                                    0
                                }
                            }
                            else {
                                0
                            }
                        else {
                            1
                        }
                        if (!message.isWaitingForReply) {
                            if (StreamUtils.isNotNull(message.meta?.action)) {
                                val action = message.meta?.action
                                if (action != null && action.equals("wait_for_user_input", true) && message.meta?.skippable == false) {
                                    awaiting = 1
                                }
                            }
                        }
                        else {
                            awaiting = 1
                        }
                    }
                    else if (!message.isWaitingForReply && (!StreamUtils.isNotNull(message.meta) || message.meta?.hideInput != true)) {
                        // Other chats wait when the message waits for a reply, hides input, or
                        // asks a non-skippable "wait_for_user_input".
                        if (!StreamUtils.isNotNull(message.meta?.action)) {
                            awaiting = 0
                        }
                        else {
                            val action = message.meta?.action
                            awaiting = if (action != null && action.equals("wait_for_user_input", true) && message.meta?.skippable == false) 1 else 0
                        }
                    }
                    else {
                        awaiting = 1
                    }
                }
                else {
                    awaiting = 0
                }
            }
            else {
                awaiting = 0
            }
        }
        else {
            awaiting = 0
        }
        if (awaiting != 0) {
            if (!StreamUtils.isNotNull(salesIQChat)) {
                return true
            }
            val chat = salesIQChat
            if (!(chat != null && chat.status == 4)) {
                val currentChat = salesIQChat
                if (!(currentChat != null && currentChat.status == 3)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Starts the chat shown, once the list is set up. It creates the three handlers, hides the
     * background in the DARK theme, then branches: no chat shows the start prompt and may send the
     * question argument; statuses other than 1, 5 and 6 join a proactive chat or sync a status-2
     * chat; statuses 1, 5 and 6 resume the chat's send. Then it records the current chat id.
     */
    private suspend fun initializeChatView() {
        typingHandler = TimerHandler()
        initHandler = InitHandler()
        pendingHandler = MainHandler()
        if (StreamUtils.isNotNull(chatViewHolder.rootLayout)) {
            if (ColorUtils.getThemeName(chatViewHolder.rootLayout.context).equals("DARK", true)) {
                chatViewHolder.backgroundView.visibility = View.GONE
            }
            else {
                chatViewHolder.backgroundView.visibility = View.VISIBLE
            }
        }
        if (!StreamUtils.isNotNull(salesIQChat)) {
            chatViewHolder.messagesLayout.visibility = View.GONE
            chatViewHolder.startChatLayout.visibility = View.VISIBLE
            val question = restoreQuestionText()
            initChatScreen()
            val chat = salesIQChat
            val skipProactive = chat != null && (chat.status == 2 || chat.status == 7)
            // Presence is reported only when tracking is on and neither isAppOffline nor
            // isOperatorBusy holds.
            if (!skipProactive && ChatPrefs.isTrackingEnabled() && !ChatSession.isAppOffline() && !ChatSession.isOperatorBusy()) {
                PresenceTask(ChatSession.getPortalId()).start()
            }
            val chatForm = ChatPrefs.getChatForm()
            val visitorForm = ChatPrefs.getVisitorForm()
            var formsEmpty = true
            // formsEmpty turns false only when a form exists and neither the visitor form nor the
            // chat form is empty.
            if ((visitorForm != null || chatForm != null) && !ChatSession.isVisitorFormEmpty(visitorForm) && !ChatSession.isChatFormEmpty(chatForm)) {
                formsEmpty = false
            }
            // A question passed in the arguments is sent at once: through the consent dialog when
            // consent is required, through sendMessageText when conversations are on and forms
            // exist, else through sendMessage.
            if (StreamUtils.isNotNull(question)) {
                val bundle = arguments
                if (StreamUtils.isNotNull(bundle?.getString("question", null))) {
                    if (ChatSession.isConsentRequired()) {
                        val noForms = formsEmpty
                        showConsentDialog(question) { di, which -> onMessageDialogClick(noForms, question, di, which) }
                    }
                    else if (ChatSession.isConversationEnabled() && !formsEmpty) {
                        sendMessageText(question)
                    }
                    else {
                        sendMessage(question)
                    }
                }
            }
        }
        else if (salesIQChat?.status != 1 && salesIQChat?.status != 5 && salesIQChat?.status != 6) {
            if (salesIQChat?.status == 7 && arguments?.getBoolean("join_proactive_chat", false) == true) {
                checkGdprConsent(salesIQChat, ChatSession.getProactiveChatType())
            }
            else if (salesIQChat?.status == 2) {
                // A status-2 chat reconnects if needed and syncs its messages when it has both
                // chid and visitId.
                if (PexManager.getStatus() != PexManager.ConnectionState.CONNECTED) {
                    TimeUtils.reconnect()
                }
                var flag = true
                if (StreamUtils.isNotNull(salesIQChat?.chid)) {
                    if (!StreamUtils.isNotNull(salesIQChat?.visitId)) {
                        flag = false
                    }
                }
                else {
                    flag = false
                }
                if (flag) {
                    val viewModel = chatViewModel
                    viewModel.syncMessages(salesIQChat?.chid!!, salesIQChat?.visitId!!)
                }
            }
        }
        else {
            val chatViewModel = this.chatViewModel
            val chat = salesIQChat!!
            val chid = chat.chid
            val message = chatViewModel.getLastMessage(chid)
            // A chat without visitId whose last message did not fail is sent again: an offline
            // department with a wait opens the session, a real id sends its question when no
            // connection is pending, a temporary id with a department goes through
            // confirmThenSend.
            if (salesIQChat?.visitId == null && StreamUtils.isNotNull(message) && message?.status != MessageStatus.Failure) {
                if (!ChatSession.isChatDisabled()) {
                    val department = DepartmentUtils.getDepartmentEntity(salesIQChat?.deptid)
                    if (!department.isOnline && ChatSession.getChatWaitTime() > 0L) {
                        openChatSession(salesIQChat!!.chid)
                    }
                    else if (StreamUtils.isNotNull(salesIQChat?.chid) && !"temp_chid".equals(salesIQChat?.chid, true) && !"trigger_temp_chid".equals(salesIQChat?.chid, true)) {
                        if (TimeUtils.getPendingConnection() == null && !ChatPrefs.isChatPending()) {
                            showProactiveQuestion(salesIQChat)
                        }
                    }
                    else if ("temp_chid".equals(salesIQChat?.chid, true) || "trigger_temp_chid".equals(salesIQChat?.chid, true)) {
                        if (StreamUtils.isNotNull(salesIQChat?.deptid)) {
                            ChatProvider.syncChat(salesIQChat)
                            confirmThenSend(salesIQChat, message, false)
                        }
                    }
                }
            }
            else {
                // Otherwise a question argument is sent as a new Question, or the input gets the
                // argument or visitor name back.
                val bundle = arguments
                if (StreamUtils.isNotNull(bundle?.getString("question"))) {
                    if (salesIQChat != null && salesIQChat?.chid != null) {
                        val questionMessage = buildMessage(salesIQChat, arguments!!.getString("question"), MessageType.Question)
                        confirmThenSend(salesIQChat, questionMessage, true)
                    }
                }
                else {
                    restoreQuestionText()
                }
            }
        }
        // remember the chat that is open now, or the temporary one when none exists yet
        if (StreamUtils.isNotNull(salesIQChat)) {
            ChatSession.setCurrentVisitorId(salesIQChat?.visitorId)
            ChatSession.setCurrentChatId(salesIQChat?.chid)
        }
        else {
            ChatSession.setCurrentChatId("temp_chid")
        }
    }

    private var savedPosition = 0
    private var timerStartTime: Long? = null
    /**
     * Reversed vertical manager made in initializeRecyclerView; isAwaitingAgent returns false
     * while it is null.
     */
    private var linearLayoutManager: LinearLayoutManager? = null
    private var attachmentViewHolder: AttachmentViewHolder? = null
    private var isChatLoaded = false

    /**
     * One-button message dialog in a themed context; links in the message are clickable, and the
     * dismiss listener runs however the dialog closes.
     */
    private fun showDialog(
        message: String,
        buttonText: String,
        clickListener: DialogInterface.OnClickListener,
        dismissListener: DialogInterface.OnDismissListener
    ) {
        val themedContext: Context? = if (context != null) ContextThemeWrapper(context, DialogUtils.getDialogTheme()) else null
        val builder = if (themedContext != null) DialogUtils.createBuilder(themedContext) else null
        val view = layoutInflater.inflate(R.layout.livechat_dialog_message, null)
        builder?.setView(view)
        val messageView = view.findViewById<TextView>(R.id.dialog_message_text)
        messageView.movementMethod = LinkMovementMethod.getInstance()
        messageView.typeface = AppPreferences.getRegularFont()
        messageView.text = message
        messageView.setTextColor(ColorUtils.getColorFromAttr(themedContext, R.attr.livechat_dialog_text_color))
        builder?.setPositiveButton(buttonText, clickListener)
        val dialog = builder?.create()
        if (dialog != null) {
            dialog.setOnShowListener(DialogInterface.OnShowListener { dialogInterface -> styleDialogButtons(dialog, themedContext, dialogInterface) })
        }
        dialog?.setOnDismissListener(dismissListener)
        dialog?.show()
    }

    // Asks for GDPR consent before starting the chat when it has not been given yet.
    private fun checkGdprConsent(chat: Chat?, chatType: Int) {
        // Without stored preferences hasConsent is null, which is not false, so the chat loads
        // without asking.
        val preferences = AppPreferences.getPreferences()
        val hasConsent = preferences?.getBoolean("chat_gdpr_consent", false)

        if (chatType == 1 && hasConsent == false) {
            val fragmentActivity = activity
            val builder = if (fragmentActivity != null) DialogUtils.createBuilder(fragmentActivity) else null
            val layoutInflater = activity?.layoutInflater
            val view = layoutInflater?.inflate(R.layout.livechat_dialog_message, null)
            builder?.setView(view)
            builder?.setTitle(getString(R.string.livechat_gdpr_consent_title))
            val messageView = view?.findViewById<TextView>(R.id.dialog_message_text)
            messageView?.movementMethod = LinkMovementMethod.getInstance()
            val consentText = getString(R.string.livechat_gdpr_chatconsent)
            val learnMoreText = getString(R.string.livechat_gdpr_learnmore)
            val learnMoreUrl = Settings.getGdprLearnMoreUrl()
            if (TextUtils.isEmpty(learnMoreUrl)) {
                messageView?.text = consentText
            } else {
                val spannable = SpannableString("$consentText $learnMoreText")
                spannable.setSpan(
                    LearnMoreSpan(learnMoreUrl, this),
                    consentText.length + 1,
                    spannable.length,
                    33
                )
                spannable.setSpan(
                    ForegroundColorSpan(ColorUtils.getAccentColor(activity)),
                    consentText.length + 1,
                    spannable.length,
                    18
                )
                messageView?.text = spannable
            }

            builder?.setPositiveButton(R.string.livechat_gdpr_consent_accept, DialogInterface.OnClickListener { dialogInterface, which -> onGdprConsentAccepted(chat, dialogInterface, which) })
            builder?.setNegativeButton(R.string.livechat_gdpr_consent_decline, DialogInterface.OnClickListener { dialogInterface, which -> onGdprConsentDeclined(chat, dialogInterface, which) })
            val dialog = builder?.create()

            if (dialog != null) {
                dialog.setOnShowListener(DialogInterface.OnShowListener { dialogInterface -> styleDialogButtons(dialog, context, dialogInterface) })
            }
            dialog?.show()
        } else {
            // Consent given or not needed: the chat is loaded; with a null chat nothing happens.
            resetAndLoadChat(chat ?: return)
        }

    }

    /**
     * Accepting consent for a question argument clears the input, then sends the text as the form
     * answer when the conversation flow is on and forms exist, else as a normal message.
     */
    private fun onMessageDialogClick(skipConversationFlow: Boolean, message: String, dialog: DialogInterface, which: Int) {
        resetInputState()
        if (Settings.isConversationFlowEnabled() && !skipConversationFlow) {
            sendConversationFlowMessage(message)
        } else {
            sendMessage(message)
        }
    }

    /**
     * Colors both buttons from livechat_dialog_button_color and keeps the positive label in its
     * own case.
     */
    private fun styleDialogButtons(dialog: AlertDialog, context: Context?, dialogInterface: DialogInterface) {
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val buttonColor = R.attr.livechat_dialog_button_color
        negativeButton.setTextColor(ColorUtils.getColorFromAttr(context, buttonColor))
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setTextColor(ColorUtils.getColorFromAttr(context, buttonColor))
        positiveButton.setAllCaps(false)
    }

    private fun onGdprConsentAccepted(chat: Chat?, dialog: DialogInterface, which: Int) {
        resetAndLoadChat(chat ?: return)
    }

    /**
     * Sets up the list, then loads the chat and its first page. The layout is reversed, so
     * position 0 is drawn at the bottom and holds the newest message. The first argument is looked
     * up as a conversation id, the second as a chat id; forwardSuspendLoad passes conversationId
     * then chatId.
     */
    private suspend fun initializeRecyclerView(chatId: String?, departmentId: String?) {
        linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true)
        chatAdapter = ChatAdapter(emptyList(), salesIQChat, linearLayoutManager!!.reverseLayout, this).apply {
            setMessageListener(this@ChatFragment)
        }
        chatViewHolder.recyclerView.layoutManager = linearLayoutManager
        chatViewHolder.recyclerView.adapter = chatAdapter
        chatViewHolder.recyclerView.addOnScrollListener(scrollListener)

        withContext(Dispatchers.IO) {
            salesIQChat = if (StreamUtils.isValid(chatId)) Settings.getChatByConversationId(chatId) else Settings.getChat(
                departmentId
            )

            // Without a conversation id, and not in status 7, no messages load; a null chat also
            // ends here, so the chid below is never read from null.
            if (!StreamUtils.isValid(salesIQChat?.conversationId) && salesIQChat?.status != 7) {
                return@withContext
            }

            chatViewModel.loadMessages(
                salesIQChat?.visitorId,
                salesIQChat?.conversationId,
                salesIQChat!!.chid,
                salesIQChat?.question,
                withSmartAction = salesIQChat?.status == 7,
                isFirstLoad = true,
                viewType = ChatViewModel.LoadPosition.Bottom
            )

            isChatLoaded = true
        }

        // After loading, the view model syncs the chat with the server.
        salesIQChat?.let {
            chatViewModel.syncChat(it.visitorId, it.chid)
        }

    }

    /**
     * Sends a chat's first message once a department is known. The chat given, or the one under
     * "temp_chid" then "trigger_temp_chid", holds the text as pendingMessage. An existing
     * department, or the only valid one, sends at once through sendMessageWithConsent; several
     * valid ones open a picker; none clears the chat or sets it back to status 6.
     */
    private fun startChat(chat: Chat?, message: String?, respondedMessage: ChatMessage.RespondedMessage?) {
        salesIQChat = chat ?: Settings.getChat("temp_chid")
        if (salesIQChat == null) {
            salesIQChat = Settings.getChat("trigger_temp_chid")
        }

        if (!StreamUtils.isValid(salesIQChat)) return
        salesIQChat?.pendingMessage = message
        val skipUpdate = Settings.shouldSkipChatUpdate()
        if (skipUpdate == false) {
            ChatProvider.updateChat(salesIQChat)
        }
        val includeAllDepartments = salesIQChat?.status == 6 || salesIQChat?.status == 5

        val validDepartments = DepartmentUtils.getValidDepartments(includeAllDepartments, null)
        if (StreamUtils.isValid(salesIQChat?.departmentId) && (salesIQChat?.departmentId?.length ?: 0) > 0) {
            // Status 6 moves to 5 before sending.
            if (salesIQChat?.status == 6) {
                salesIQChat?.status = 5
                ChatProvider.updateChat(salesIQChat)
            }

            val department = DepartmentUtils.getDepartment(salesIQChat?.departmentId)
            sendMessageWithConsent(salesIQChat, salesIQChat?.pendingMessage ?: salesIQChat?.question.orEmpty(), Settings.getChatInitiationType(), department.isAvailable, respondedMessage)
        } else {
            if (validDepartments.size == 1) {
                salesIQChat?.departmentId = validDepartments.first().id
                salesIQChat?.departmentName = validDepartments.first().name
                if (skipUpdate == false || salesIQChat?.status == 6) {
                    if (salesIQChat?.status == 6) {
                        salesIQChat?.status = 5
                    }

                    ChatProvider.updateChat(salesIQChat)
                }
                val department = DepartmentUtils.getDepartment(validDepartments.first().id)
                sendMessageWithConsent(salesIQChat, salesIQChat?.pendingMessage ?: salesIQChat?.question.orEmpty(), Settings.getChatInitiationType(), department.isAvailable, respondedMessage)
            } else {
                // Two or more departments: a list dialog lets the visitor choose;
                // onDepartmentSelected sends, and cancelling restores the text.
                if (validDepartments.isNotEmpty()) {
                    // Let the user pick one of the available departments.
                    val departmentAdapter = DepartmentAdapter(activity, validDepartments)
                    val fragmentActivity = activity
                    val builder = if (fragmentActivity != null) DialogUtils.createBuilder(fragmentActivity) else null
                    val layout = RelativeLayout(activity)
                    layout.setPadding(0, 0, 0, AppPreferences.dpToPx(10.0F))
                    val layoutParams = RelativeLayout.LayoutParams(-1, -2)
                    val departmentListView = ListView(activity)
                    departmentListView.layoutParams = layoutParams
                    departmentListView.adapter = departmentAdapter
                    departmentListView.setDivider(null)
                    layout.addView(departmentListView)
                    val titleView = TextView(activity)
                    titleView.setText(R.string.livechat_choose_department)
                    titleView.setPadding(AppPreferences.dpToPx(10.0F), AppPreferences.dpToPx(20.0F), AppPreferences.dpToPx(10.0F), 0)
                    titleView.setGravity(17)
                    titleView.setTextSize(20.0F)
                    builder?.setCustomTitle(titleView)
                    builder?.setView(layout)
                    val dialog: AlertDialog? = builder?.create()

                    departmentListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onDepartmentSelected(departmentListView, skipUpdate, respondedMessage, dialog, parent, view, position, id) }
                    dialog?.setOnCancelListener(DialogInterface.OnCancelListener { dialogInterface -> onDepartmentDialogCancelled(dialogInterface) })
                    dialog?.show()
                } else {
                    // No department: a chat outside statuses 5 and 6 is deleted from the store and
                    // cleared; in 5 or 6 it returns to status 6 without its pending text and its
                    // Question messages are deleted.
                    if (salesIQChat?.status != 5 && salesIQChat?.status != 6) {
                        ChatProvider.delete(activity?.contentResolver, Contracts.Conversations.CONTENT_URI, "CHATID=?", arrayOf(salesIQChat?.chid))
                        salesIQChat = null
                        Settings.clearTemporaryChat()
                        updateChatViews()
                    } else {
                        salesIQChat?.pendingMessage = ""
                        salesIQChat?.status = 6
                        ChatProvider.updateChat(salesIQChat)
                        salesIQChat?.chid?.let { chid ->
                            chatViewModel.deleteMessages(
                                chid, ChatMessage.MessageType.Question)
                        }
                        updateChatViews()
                    }
                }
                return
            }
        }
    }

    /**
     * Declining marks the given chat status 7 and clears its pending message, then writes the
     * current chat to the store and closes the dialog.
     */
    private fun onGdprConsentDeclined(chat: Chat?, dialog: DialogInterface, which: Int) {
        chat?.status = 7
        chat?.pendingMessage = ""
        ChatProvider.updateChat(salesIQChat)
        dialog.dismiss()
    }

    /**
     * Blank means every character is at most a space, so spaces, tabs and newlines alone count as
     * empty.
     */
    private fun isMessageEmpty(): Boolean {
        val message = chatViewHolder.messageEditText.text.toString()
        return message.trim { it <= ' ' }.isEmpty()
    }

    /**
     * Same department handling as startChat's single-department branch, for the picked list row.
     */
    private fun onDepartmentSelected(departmentListView: ListView, skipUpdate: Boolean, respondedMessage: ChatMessage.RespondedMessage?, dialog: AlertDialog?, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val department = departmentListView.getItemAtPosition(position) as ChatAgent

        salesIQChat?.departmentId = department.id
        salesIQChat?.departmentName = department.name
        if (skipUpdate == false || salesIQChat?.status == 6) {
            if (salesIQChat?.status == 6) {
                salesIQChat?.status = 5
            }

            ChatProvider.updateChat(salesIQChat)
        }

        // A local copy of the chat is taken so the same chat and its pending message reach
        // sendMessageWithConsent together.
        val chat = salesIQChat
        sendMessageWithConsent(chat, chat?.pendingMessage ?: chat?.question.orEmpty(), Settings.getChatInitiationType(), department.isAvailable, respondedMessage)
        dialog?.dismiss()
    }

    /**
     * Fills the input with the "question" argument, or with the visitor name when there is none,
     * and returns that text.
     */
    private fun restoreQuestionText(): String? {
        val questionText = if (arguments != null) arguments?.getString("question", null) else null
        val question = questionText ?: SalesIQ.VisitorInfo.visitorName
        if (question.isPresent()) chatViewHolder.msgEditText.setInputText(question)
        return question
    }

    /**
     * Each of the view model's flows triggers refreshMessages; progress updates go to
     * MessageProgressCollector; the messages callback redraws the list without a submit while a
     * chat exists. initializeObservers calls this once per fragment instance.
     */
    private fun collectDataFromViewModel() {
        mainThreadCoroutineScope.launch {
            chatViewModel.messagesState.collectLatest { refreshMessages() }
        }
        mainThreadCoroutineScope.launch {
            chatViewModel.syncState.collectLatest { refreshMessages() }
        }
        mainThreadCoroutineScope.launch {
            chatViewModel.operatorMessagesState.collect { refreshMessages() }
        }
        mainThreadCoroutineScope.launch {
            chatViewModel.progressState.collect(MessageProgressCollector(this@ChatFragment))
        }
        chatViewModel.setMessagesCallback {
            if (salesIQChat.isPresent()) updateMessages(it, false)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateMessages(chatsList: List<ChatMessage>, isSubmitted: Boolean = true) {
        chatAdapter?.let { adapter ->
            if (adapter.chat == null || salesIQChat?.id != adapter.chat?.id) {
                if (salesIQChat.isPresent()) adapter.setChat(salesIQChat)
            }
            // Captured before the list changes: the saved layout state is restored afterwards only
            // when this is true, so an update does not jump the list while the user sits at
            // position 0 as reported by findFirstVisibleItemPosition().
            val isLastItemVisible = (linearLayoutManager.isPresent() && linearLayoutManager?.findFirstVisibleItemPosition() == 0)
            val updatedChatsList = chatsList.toMutableList<ChatMessage?>()
            // A chat in a state other than 1, 5 or 6 gets a null entry at the end unless the sync
            // state is a bot or the newest message has pendingTime 1, and a null entry at the
            // start when the chat cannot be accepted. Otherwise, with a current or previous agent,
            // a bot typing row goes to index 0, the newest position.
            if (salesIQChat?.state.isPresent() && !(salesIQChat?.state == 1 || salesIQChat?.state == 6 || salesIQChat?.state == 5)) {
                if (chatViewModel.syncState.value.isBot == false) {
                    val lastMessage = chatsList.sortedByDescending { it.serverTime }.firstOrNull()
                    if (!((lastMessage != null && lastMessage.pendingTime != null && lastMessage.pendingTime == 1L))) {
                        updatedChatsList.add(null)
                    }
                }
                if (!chatViewModel.syncState.value.canAcceptChat) updatedChatsList.add(0, null)
            } else if (ConversationsUtil.getChatAgent()?.id.isPresent() || ConversationsUtil.getPreviousChatAgent()?.id.isPresent()) {
                val time = TimeUtils.now()
                val chatAgent = ConversationsUtil.getChatAgent()
                updatedChatsList.add(0, ChatMessage(
                    null, null, "temp_chid", ChatMessage.MessageType.Text, ChatMessage.MessageStatus.Sending, time.toString(), time.toString(),
                    null, null, time, time, chatAgent?.id ?: "bot", chatAgent?.name, chatAgent?.name
                ).copy(sender = "bot", isBot = true, botTyping = true))
            }
            val state = chatViewHolder.recyclerView.layoutManager?.onSaveInstanceState()
            if (isSubmitted) adapter.submitMessages(updatedChatsList)
            else {
                adapter.addMessages(updatedChatsList)
                adapter.notifyDataSetChanged()
            }
            if (isLastItemVisible) chatViewHolder.recyclerView.layoutManager?.onRestoreInstanceState(state)
            // The empty view shows only for a chat other than "temp_chid" with zero items; the
            // progress bar shows while a chat's list is still empty.
            when ("temp_chid" != chatId && adapter.itemCount == 0) {
                true -> {
                    chatViewHolder.progressBar.visibility = View.GONE
                    chatViewHolder.emptyView.visibility = View.VISIBLE
                }
                else -> {
                    chatViewHolder.progressBar.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                    chatViewHolder.emptyView.visibility = View.GONE
                }
            }
            // A screen opened without a chat shows the start prompt in place of the list
            // (initializeChatView); once the chat exists, its list replaces the prompt.
            if (salesIQChat.isPresent() && chatViewHolder.messagesLayout.visibility != View.VISIBLE) {
                chatViewHolder.messagesLayout.visibility = View.VISIBLE
                chatViewHolder.startChatLayout.visibility = View.GONE
            }
            sessionCollector()
            updateReopenOption(chatsList)
        } ?: run {
            sessionCollector()
            updateReopenOption(chatsList)
        }

    }

    private fun tintDialogButtons(alertDialog: AlertDialog) {
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getThemeColor(context))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getThemeColor(context))
    }

    /**
     * After the end-chat dialog: the question is put back into the input; state 6 only clears the
     * question, other states disable input, delete the chat's row and drop the current chat.
     */
    private fun onEndChatDialogDismissed() {
        chatViewHolder.msgEditText.setInputText(salesIQChat?.question)
        if (salesIQChat?.state == 6) {
            salesIQChat?.question = ""
        } else {
            toggleChatInput(false)
            activity?.contentResolver?.let { contentResolver ->
                ChatProvider.delete(contentResolver, Contracts.Conversations.CONTENT_URI, "CHATID=?", arrayOf(salesIQChat?.id))
            }
            salesIQChat = null
        }
    }

    /**
     * When confirmation is required the text is shown for approval and sent only on the positive
     * button; cancel sends nothing.
     */
    private fun confirmThenSend(chat: Chat?, message: ChatMessage?, isRetry: Boolean) {
        if (Settings.isConfirmationRequired()) {
            showConfirmationDialog(message?.content) { _, _ ->
                resetMessageInput()
                sendMessage(chat, message, isRetry)
            }
        } else {
            sendMessage(chat, message, isRetry)
        }
    }

    /**
     * Reacts only to errors for the current chat. INVALID_CONVERSATION_ID marks the chat ended in
     * the store and shows a dialog on the UI thread whose button or dismissal finishes the
     * activity; other codes show nothing.
     */
    private fun handleChatError(chatId: String, errorCode: Int) {
        if (salesIQChat.isPresent() && salesIQChat?.id == chatId) {
            if (errorCode == ChatErrorCode.INVALID_CONVERSATION_ID.code) {
                ChatProvider.updateRows(SalesIQ.applicationManager?.appContext?.contentResolver,
                    Settings.conversationUri(salesIQChat?.departmentId),
                    chatId,
                    isChatEnded = true, isChatRead = false)
            }
            activity?.runOnUiThread {
                var message = ""
                var buttonText = ""
                when (errorCode) {
                    ChatErrorCode.INVALID_CONVERSATION_ID.code -> {
                        message = getString(R.string.mobilisten_conversation_deleted)
                        buttonText = getString(R.string.mobilisten_common_okay)
                        salesIQChat?.state = 4
                    }
                }
                if (message.isNotEmpty() && buttonText.isNotEmpty()) {
                    if (view.isPresent()) {
                        Settings.hideKeyboard(view)
                    }
                    showDialog(message, buttonText, { _, _ ->
                        activity?.finish()
                    }, { _ ->
                        activity?.finish()
                    })
                }
            }
        }
    }

    private val layoutId = R.layout.chat_main_module

    /**
     * Reads the chat under "trigger_temp_chid" on the IO dispatcher; when found, the adapter, ids
     * and view model take it and the resume steps run.
     */
    private suspend fun loadTriggeredChat() {
        withContext(Dispatchers.IO) {
            salesIQChat = Settings.getChat("trigger_temp_chid")
        }
        if (StreamUtils.isNotEmpty(salesIQChat)) {
            chatAdapter?.setChat(salesIQChat)
            conversationId = salesIQChat?.getConvID()
            chatId = salesIQChat?.getChid()
            chatViewModel.replaceChatId(null, "trigger_temp_chid")
            doOnResume()
        }
    }

    private fun finishActivityOnDismiss(dialog: DialogInterface) {
        activity?.finish()
    }

    /**
     * The resume steps: reload and redraw, mark the screen loaded, tell the chat events listener,
     * store the open chat id except for status 4, then for an existing chat the state, read
     * receipts, timers and draft. initChat runs last and does nothing after its first run for a
     * view.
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
                AppPreferences.setChatId(
                    true,
                    if (StreamUtils.isNotEmpty(salesIQChat)) salesIQChat?.getChid() else "temp_chid"
                )
            }
            if (salesIQChat == null) {
                return@launch
            }
            updateChatState()
            // Read receipts are sent from the IO dispatcher, except for status 4.
            if (salesIQChat?.getStatus() != 4) {
                withContext(Dispatchers.IO) {
                    readMessageInServerIfPossible()
                }
            }
            if (salesIQChat?.getStatus() == 2) {
                setTimerCountdown(salesIQChat!!.getWaitingStartTime(), salesIQChat!!.getWaitingDuration())
            }
            // Statuses 1, 5 and 2 restart timers: a queued chat counts down position × queue end
            // time; a chat in 1 or 5 that is not queued computes the time since its start through
            // startChatTimer.
            if (salesIQChat?.getStatus() == 1 || salesIQChat?.getStatus() == 5 || salesIQChat?.getStatus() == 2) {
                if (salesIQChat!!.isQueued()) {
                    val queueStartTime = salesIQChat!!.getQueueStartTime()
                    val queueDuration = Settings.getInteger(
                        salesIQChat!!.getQueuePosition() * salesIQChat!!.getQueueEndTime()
                    )
                    startCountdown(queueStartTime, queueDuration.toInt())
                } else if (salesIQChat?.getStatus() != 2) {
                    if (salesIQChat!!.getChatStartTime() > 0L && Settings.getServerTime() > 0L) {
                        startChatTimer(salesIQChat!!.getChatStartTime(), Settings.getServerTime())
                    }
                }
            }
            // A saved draft goes back into the input.
            if (StreamUtils.isNotEmpty(salesIQChat?.getDraft())) {
                val draft: CharSequence = salesIQChat!!.getDraft()
                if (draft.length > 0) {
                    setInputText(chatViewHolder.getMsgEditText(), salesIQChat?.getDraft())
                }
            }
            initChat()
        }
    }

    /**
     * Sends the chat's stored question with the time startConversation saved under
     * "proactive_question_time" ("" when none). Needs a visitor id; with no connection the thread
     * is queued in TimeUtils instead of started.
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
            if (PexManager.getConnectionState() == PexManager.ConnectionState.CONNECTED) {
                questionThread.start()
            } else {
                // Queue the question until the connection is back
                TimeUtils.prepare()
                TimeUtils.addTask(questionThread)
            }
        }
    }

    /**
     * Shows the size-limit alert with an OK button that runs onRetryClick; without an activity
     * nothing shows.
     */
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

    /**
     * Opens the chat session through the view model when the stored chat exists, has a visitor id
     * and is not in status 7; otherwise it broadcasts "onInvalidOperation" and ChatSession exits.
     */
    private fun openChatSession(chatId: String?) {
        val currentChat = Settings.getChat(chatId)
        if (StreamUtils.isNotEmpty(currentChat) && StreamUtils.isNotEmpty(
                currentChat!!.getVisitorId()
            ) && currentChat.getStatus() != 7
        ) {
            chatViewHolder.getMsgEditText().setText("")
            chatViewModel.startChat(
                currentChat.getChid(),
                currentChat.getConvID(),
                currentChat.getVisitorId()!!,
                currentChat.getQuestion(),
                ChatPrefs.Values.fromActivity(activity)
            )
        } else {
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "onInvalidOperation")
            val manager = SalesIQ.getApplicationManager()
            if (manager != null) {
                val application = manager.application
                if (application != null) {
                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
                }
            }
            ChatSession.exit()
        }
    }

    /**
     * Dialog-button form: resets the input and views, sends the text as a question, then reports
     * reads.
     */
    private fun sendPendingMessage(message: String, dialog: DialogInterface, which: Int) {
        resetChatView()
        sendQuestionText(message)
        readMessageInServerIfPossible()
    }

    /**
     * Tells the application manager the chat screen closed; onBackPressed posts it.
     */
    private fun resetChatManager() {
        SalesIQ.getApplicationManager()?.onChatScreenClosed()
    }

    /**
     * Form alert: OK closes the dialog and presses back, leaving the screen. The typeface is set
     * after show() because the dialog's message view exists only then.
     */
    private fun showFormAlert() {
        val message = getString(R.string.livechat_messages_form_alert_message)
        val fragmentActivity = activity
        val builder = if (fragmentActivity != null) ChatQueueHelper.createAlertDialogBuilder(
            fragmentActivity
        ) else null
        builder?.setMessage(message)
        builder?.setPositiveButton(
            R.string.livechat_form_alert_ok
        ) { dialog, which -> exitOnDismiss(dialog, which) }
        val formAlertDialog: AlertDialog? = builder?.create()
        formAlertDialog?.let { alertDialog ->
            alertDialog.setOnShowListener { dialog -> styleFormAlertButton(alertDialog, dialog) }
        }
        formAlertDialog?.show()
        val textView = formAlertDialog?.findViewById<View>(android.R.id.message) as TextView?
        textView?.typeface = AppPreferences.getTypeface()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Menu choices: close chat needs two picks, the first recording the request and the chat, the
     * second closing the screen; end chat asks for confirmation; share transcript asks for an
     * email; chat info opens the details. The menu dialog closes after any pick.
     */
    private fun onMenuOptionSelected(dialogAdapter: DialogAdapter, position: Int) {
        val option = dialogAdapter.getItem(position)
        if (option.getId() == R.id.menu_close_chat) {
            if (ChatViewState.closeRequested) {
                SalesIQ.getApplicationManager()?.closeChatScreen()
            } else {
                ChatViewState.closeRequested = true
                ChatSessionTracker.setLastClosedChatId(salesIQChat?.getChid())
                if (StreamUtils.isNotEmpty(activity)) {
                    SalesIQ.getApplicationManager()?.onActivityResumed(requireActivity())
                    Settings.triggerEvent("CHATVIEW_CLOSE", salesIQChat)
                }
            }
        } else if (option.getId() == R.id.menu_end_chat) {
            showEndChatConfirmation()
        } else if (option.getId() == R.id.menu_share_transcript) {
            showInputDialog()
        } else if (option.getId() == R.id.menu_chat_info) {
            showChatFragment()
        }
        activeDialog?.dismiss()
    }

    private fun exitOnDismiss(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        activity?.onBackPressed()
    }

    private fun styleDialogButtons(alertDialog: AlertDialog, dialog: DialogInterface) {
        val buttonColor = R.attr.livechat_dialog_actionbar_color
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getAttributeColor(context, buttonColor))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getAttributeColor(context, buttonColor))
    }

    /**
     * Goes to sendMessageText, not to the one-argument sendEnteredMessage.
     */
    private fun sendEnteredMessage(enteredMessage: String, dialog: DialogInterface, which: Int) {
        resetChatView()
        sendMessageText(enteredMessage)
    }

    private fun styleFormAlertButton(alertDialog: AlertDialog, dialog: DialogInterface) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
            ColorUtils.getAttributeColor(context, R.attr.livechat_dialog_actionbar_color)
        )
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).typeface = AppPreferences.getTypeface()
    }

    /**
     * End-chat confirmation with the message in the primary text color; the positive button ends
     * or cancels the chat through onEndChatConfirmed.
     */
    private fun showEndChatConfirmation() {
        val message = getString(R.string.livechat_messages_endchat_confirmation)
        val fcs = ForegroundColorSpan(
            ColorUtils.getAttributeColor(
                context,
                android.R.attr.textColorPrimary
            )
        )
        val ssb = SpannableStringBuilder(message)
        ssb.setSpan(fcs, 0, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val fragmentActivity = activity
        val builder = if (fragmentActivity != null) ChatQueueHelper.createAlertDialogBuilder(
            fragmentActivity
        ) else null
        builder?.setMessage(ssb)
        builder?.setPositiveButton(R.string.livechat_chat_end_chat) { dialog, which ->
            onEndChatConfirmed(this, dialog, which)
        }
        builder?.setNegativeButton(
            R.string.livechat_chat_rate_cancel
        ) { dialog, which -> dismissDialog(dialog, which) }
        val endChatDialog = builder?.create()
        endChatDialog?.let { alertDialog ->
            alertDialog.setOnShowListener { dialog -> styleDialogButtons(alertDialog, dialog) }
        }
        endChatDialog?.show()
        val textView = endChatDialog?.findViewById<View>(android.R.id.message) as TextView?
        textView?.typeface = AppPreferences.getTypeface()
    }

    /**
     * Department row click: resets the input and views, then sends the department as
     * onDepartmentSelected does.
     */
    private fun transferToDepartmentOnClick(
        department: ChatAgent,
        dialog: DialogInterface,
        which: Int
    ) {
        resetChatView()
        onDepartmentSelected(department)
    }

    /**
     * Message options sheet. Copy, and resend through resendMessage, are offered for Text and
     * Question messages; other types hide copy and resend through retryFailedMessage. Statuses 3
     * and 4 hide resend; delete is always offered.
     */
    private fun showMessageMenu(message: ChatMessage) {
        val bottomSheetDialog = activity?.let { BottomSheetDialog(it) }
        val optionsView = activity?.layoutInflater?.inflate(LayoutRes.messageOptionsSheet, null)
        val llResend = optionsView?.findViewById<LinearLayout>(IdRes.resendOption)
        val llCopy = optionsView?.findViewById<LinearLayout>(IdRes.copyOption)
        val llDelete = optionsView?.findViewById<LinearLayout>(IdRes.deleteOption)
        val ivResend = optionsView?.findViewById<ImageView>(IdRes.resendIcon)
        val ivCopy = optionsView?.findViewById<ImageView>(IdRes.copyIcon)
        val ivDelete = optionsView?.findViewById<ImageView>(IdRes.deleteIcon)
        if (StreamUtils.isPresent(context)) {
            val theme = ColorUtils.getTheme(context)
            if (theme != null && theme.equals("DARK", ignoreCase = true)) {
                ivResend?.let { it.setColorFilter(ColorUtils.getColor(it.context, AttrIds.optionIconColor)) }
                ivCopy?.let { it.setColorFilter(ColorUtils.getColor(it.context, AttrIds.optionIconColor)) }
            }
        }
        ivDelete?.setColorFilter(Color.RED)
        optionsView?.findViewById<TextView>(IdRes.resendLabel)?.setTypeface(AppPreferences.getTypeface())
        optionsView?.findViewById<TextView>(IdRes.copyLabel)?.setTypeface(AppPreferences.getTypeface())
        val deleteLabel = optionsView?.findViewById<TextView>(IdRes.deleteLabel)
        deleteLabel?.setTypeface(AppPreferences.getTypeface())
        val status = salesIQChat?.status
        if (StreamUtils.isPresent(salesIQChat) && (status == 4 || status == 3)) {
            llResend?.visibility = View.GONE
        }
        if (message.messageType == ChatMessage.MessageType.Question || message.messageType == ChatMessage.MessageType.Text) {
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
        if (optionsView != null) {
            bottomSheetDialog?.setContentView(optionsView)
        }
        bottomSheetDialog?.show()
    }

    /**
     * Needs network. For the current chat a status-2 chat is cancelled and any other is ended,
     * both by referenceId, then the menu is rebuilt and the dialog closed. Offline a toast shows.
     */
    private fun onEndChatConfirmed(fragment: ChatFragment, dialog: DialogInterface, which: Int) {
        if (AppPreferences.isNetworkAvailable()) {
            if (StreamUtils.isPresent(fragment.salesIQChat)) {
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
            if (StreamUtils.isPresent(fragment.activity)) {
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

    /**
     * Resends from the sheet: the message goes back to Sending, then status 2, 3 or 4 sends it
     * directly; a non-conversation form either starts the form or resends the question; a
     * conversation form sends it through MessageSender or starts the form; with no form the
     * question is resent. The sheet closes only when online.
     */
    private fun resendMessage(
        fragment: ChatFragment,
        message: ChatMessage,
        sheet: BottomSheetDialog?,
        layout: LinearLayout,
        view: View
    ) {
        if (AppPreferences.isNetworkAvailable()) {
            fragment.salesIQChat?.chatId?.let {
                fragment.chatViewModel.updateMessageStatus(it, message.messageId, ChatMessage.MessageStatus.Sending)
            }
            val form = FormSettings.getForm()
            if (fragment.salesIQChat?.status == 2 ||
                fragment.salesIQChat?.status == 3 ||
                fragment.salesIQChat?.status == 4
            ) {
                fragment.sendMessage(fragment.salesIQChat, message)
            } else if (form != null && !"conversation".equals(form.type, ignoreCase = true)) {
                if (FormSettings.getForm() != null && !ChatSession.shouldShowForm(FormSettings.getForm())) {
                    fragment.salesIQChat?.chatId?.let {
                        fragment.chatViewModel.updateMessageStatus(it, message.messageId, ChatMessage.MessageStatus.Sent)
                    }
                    // isFormSubmission is true only for a chat whose chatId is
                    // "trigger_temp_chid".
                    fragment.sendChatMessage("trigger_temp_chid".equals(fragment.salesIQChat?.chatId, ignoreCase = true))
                } else {
                    val chat = fragment.salesIQChat
                    val target = if (message.messageType != ChatMessage.MessageType.Question) {
                        fragment.salesIQChat?.chatId?.let { fragment.chatViewModel.getQuestionMessage(it) }
                    } else {
                        message
                    }
                    fragment.confirmThenSend(chat, target, false)
                }
            } else if (FormSettings.getConversationForm() != null) {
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
                        fragment.chatViewModel.updateMessageStatus(it, message.messageId, ChatMessage.MessageStatus.Sent)
                    }
                    fragment.sendChatMessage("trigger_temp_chid".equals(fragment.salesIQChat?.chatId, ignoreCase = true))
                }
            } else {
                val chat = fragment.salesIQChat
                val target = if (message.messageType != ChatMessage.MessageType.Question) {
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

    /**
     * Checks the typed address with Patterns.EMAIL_ADDRESS on the trimmed text, then asks for
     * confirmation; the request gets the address as typed. An invalid address only shows a toast.
     */
    private fun onTranscriptEmailEntered(input: EditText, fragment: ChatFragment, dialog: DialogInterface, which: Int) {
        ChatSession.hideKeyboard(input)
        val email = input.text.toString()
        if (email.trim().toString().isNotEmpty() &&
            Patterns.EMAIL_ADDRESS.matcher(email.trim().toString()).find()
        ) {
            val builder = fragment.activity?.let { DialogUtils.createBuilder(it) }
            builder?.setMessage(fragment.getString(StringIds.transcriptEmailConfirm, email))
            builder?.setPositiveButton(StringIds.transcriptEmailPositive) { dialogInterface, button ->
                requestChatForEmail(email, fragment, dialogInterface, button)
            }
            builder?.setNegativeButton(StringIds.transcriptEmailNegative) { dialogInterface, button ->
                onConfirmExit(fragment, dialogInterface, button)
            }
            val alertDialog = builder?.create()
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

    /**
     * Copies the content with itself as clip label; the toast shows even when no activity was
     * there to copy.
     */
    private fun copyMessageText(fragment: ChatFragment, message: ChatMessage, sheet: BottomSheetDialog?, view: View) {
        if (StreamUtils.isPresent(fragment.activity)) {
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

    /**
     * Retries a failed message through the view model; on success the file-size limit dialog is
     * shown.
     */
    override fun restoreMessage(chatId: String, messageId: String) {
        chatViewModel.retrySendingMessage(chatId, messageId) { success ->
            if (success) {
                showConfirmDialog()
            }
        }
    }

    /**
     * Looks up the chat by id or the temporary ids, sends the department's name through
     * MessageSender under a new id, and redraws the queue. Offline a toast shows.
     */
    override fun transferToDepartment(department: ChatAgent, chatId: String) {
        if (AppPreferences.isNetworkAvailable()) {
            salesIQChat = ChatSession.getChat(chatId)
                ?: ChatSession.getChat("temp_chid")
                ?: ChatSession.getChat("trigger_temp_chid")
            val sender = MessageSender(
                salesIQChat,
                ChatSession.getSessionId(),
                department.name,
                StreamUtils.generateId()
            )
            sender.setCallback(this)
            sender.start()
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

    /**
     * Shows the queue wait time. Under one second all parts are 0, the text stays empty and the
     * status view is left as it was. The bold range is found by searching for the time text; the
     * color range is the message's last characters, as many as the time text has.
     */
    override fun updateWaitTimer(elapsed: Long) {
        val formatter = DecimalFormat("00")
        val timer = StringBuilder()
        // Elapsed is in milliseconds. For 3,725,000 ms this gives hours=1, minutes=2, seconds=5, and the text
        // becomes "01:02 hours": seconds are dropped whenever hours are non-zero.
        val hours = elapsed / 3600000
        val minutes = elapsed / 60000 % 60
        val seconds = elapsed / 1000 % 60
        if (hours != 0L) timer.append(formatter.format(hours))
        if (minutes != 0L) {
            if (hours != 0L) timer.append(":")
            timer.append(formatter.format(minutes))
        }
        if (seconds != 0L && hours == 0L) {
            if (minutes != 0L) timer.append(":")
            timer.append(formatter.format(seconds))
        }
        val context = SalesIQ.getApplicationManager()?.baseContext()?.applicationContext
        if (hours != 0L) {
            timer.append(" ").append(context?.getString(StringIds.hours))
        } else if (minutes != 0L) {
            timer.append(" ").append(context?.getString(StringIds.minutes))
        } else if (seconds != 0L) {
            timer.append(" ").append(context?.getString(StringIds.seconds))
        }
        val spannableBuilder = SpannableStringBuilder()
        if (timer.isNotEmpty()) {
            val waitMsg = chatViewHolder.containerView.context.resources.getString(
                StringIds.queueWaitTime,
                timer.toString()
            )
            spannableBuilder.append(waitMsg)
            val timerLen = timer.length
            val from = spannableBuilder.toString().indexOf(timer.toString())
            spannableBuilder.setSpan(
                StyleSpan(Typeface.BOLD),
                from,
                from + timer.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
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

    /**
     * Shows the text as a Sending message and sends through MessageSender with the chat from
     * "proactive_chid" when proactive chat is on, else the temporary chats. MessageSender gets
     * encode.toString(), "true" or "false", where other calls pass the text.
     */
    override fun sendTextMessage(text: String, encode: Boolean) {
        if (AppPreferences.isNetworkAvailable()) {
            if (StreamUtils.isPresent(chatViewHolder.messageInput)) {
                ChatSession.hideKeyboard(chatViewHolder.messageInput)
            }
            val currentTime = TimeUtils.now()
            val messageBackupAttachment = MessageBuilder.build(
                salesIQChat,
                text,
                currentTime,
                ChatSession.getVisitorId(),
                ChatSession.getVisitorName(),
                "",
                ChatMessage.MessageType.Text,
                ChatMessage.MessageStatus.Sending
            )
            if (messageBackupAttachment != null) {
                chatViewModel.addMessage(messageBackupAttachment)
            }
            val prefs = AppPreferences.getPreferences()
            val chid = prefs?.getString("proactive_chid", null)
            var chat = if (StreamUtils.isPresent(chid) && ChatSession.isProactiveEnabled()) ChatSession.getChat(
                chid
            ) else null
            if (chat == null) chat = ChatSession.getChat("temp_chid")
            if (chat == null) chat = ChatSession.getChat("trigger_temp_chid")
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

    /**
     * Skips the form's question: clears the draft and input, adds a Sent "-" message, and sends it
     * with meta type "skip" and value "-". Offline only a toast shows.
     */
    override fun sendSkip() {
        if(AppPreferences.isNetworkAvailable()) {
            if (StreamUtils.isNotNull(chatViewHolder.messageEditText))
                Settings.hideKeyboard(chatViewHolder.messageEditText)
            salesIQChat?.draft = ""
            salesIQChat?.lastModifiedTime = TimeUtils.getServerTime().toLong()
            ChatProvider.updateChat(salesIQChat)
            chatViewHolder.messageEditText.setText("")
            val skipMsg = buildMessage(
                salesIQChat,
                "-",
                messageStatus = ChatMessage.MessageStatus.Sent
            )
            if (StreamUtils.isNotNull(skipMsg)) {
                chatViewModel.addMessage(skipMsg!!)
                val sender = MessageSender(salesIQChat, Settings.getVisitorId(), "-", skipMsg.id)
                val skipSample = Hashtable<String, String>()
                skipSample["type"] = "skip"
                skipSample["value"] = "-"
                sender.setMeta(skipSample)
                sender.setCallback(this@ChatFragment)
                sender.start()
            }
        }else{
            Toast.makeText(context, R.string.no_network_connection, Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Opens the card image full screen with its resolved URL, time and id; failures are logged.
     */
    override fun openBotCardImage(message: ChatMessage) {
        try {
            Settings.hideKeyboard(chatViewHolder.messageEditText)
            val intent = Intent(context, ViewBotCardImageActivity::class.java)
            intent.putExtra(
                "IMAGEDNAME",
                FileUrlResolver.getInstance().resolve(Settings.getImagePath(message.content)).toString()
            )
            intent.putExtra("IMAGETIME", message.time)
            intent.putExtra("IMAGEID", message.id)
            message.meta?.attachment
            intent.putExtra("IMAGEURI", null as String?)
            startActivity(intent)
        } catch (th: Throwable) {
            Settings.log(th)
        }
    }
    /**
     * Sends a reply to a card or option for the current chat. Any non-null type, action or
     * recipient makes a RespondedMessage. Status 2 sends it as a card message; status 6 sends the
     * text, after the consent dialog when GDPR consent is on. Other statuses do nothing.
     */
    override fun handleMessageAction(message: String, msgType: ChatMessage.MessageType?, action: Any?, recipientId: String?) {
        val hasOption: Boolean = StreamUtils.isNotNull(msgType) || StreamUtils.isNotNull(action) || StreamUtils.isNotNull(recipientId)
        var respondedMessage: ChatMessage.RespondedMessage? = null
        if (hasOption) {
            respondedMessage = ChatMessage.RespondedMessage(msgType, action, recipientId)
        }
        if (StreamUtils.isNotNull(salesIQChat)) {
            if (StreamUtils.isNotNull(chatViewHolder.messageEditText))
                Settings.hideKeyboard(chatViewHolder.messageEditText)
            if (salesIQChat?.status == 2) {
                sendCardMessage(message, respondedMessage)
            } else if (salesIQChat?.status == 6) {
                if (Settings.isGdprConsentEnabled()) {
                    val consentDialog: AlertDialog.Builder? = activity?.let { DialogUtils.createBuilder(it) }
                    val activity = activity
                    val inflater = activity?.layoutInflater
                    val view = inflater?.inflate(R.layout.dialog_gdpr_consent, null)
                    consentDialog?.setView(view)
                    consentDialog?.setTitle(getString(R.string.gdpr_consent_title))
                    val consentTextView = view?.findViewById<TextView>(R.id.consent_text)
                    consentTextView?.setTypeface(AppPreferences.getRegularFont())
                    consentTextView?.movementMethod = LinkMovementMethod.getInstance()
                    val consentText = getString(R.string.livechat_gdpr_chatconsent)
                    val learnMore = getString(R.string.livechat_gdpr_learnmore)
                    val learnMoreLink = Settings.getGdprLearnMoreUrl()
                    if (TextUtils.isEmpty(learnMoreLink)) {
                        consentTextView?.text = consentText
                    }else {
                        val ss = SpannableString(consentText + " " + learnMore)
                        val span = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreLink)))
                            }
                        }
                        ss.setSpan(span, consentText.length + 1, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        ss.setSpan(
                            ForegroundColorSpan(ColorUtils.getAccentColor(activity)),
                            consentText.length + 1,
                            ss.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        consentTextView?.text = ss
                    }
                    consentDialog?.setOnCancelListener { dialog -> onInputDialogCancel(message, dialog) }
                    consentDialog?.setPositiveButton(
                        R.string.gdpr_consent_agree
                    ) { dialog, which -> onConsentAgreed(message, dialog, which) }
                    consentDialog?.setNegativeButton(
                        R.string.gdpr_consent_decline
                    ) { dialog, which -> dismissDialog(dialog, which) }
                    val consentDialogDisplay = consentDialog?.create()
                    consentDialogDisplay?.setOnShowListener { dialog ->
                        applyDialogButtonColors(
                            consentDialogDisplay,
                            this,
                            dialog
                        )
                    }
                    consentDialogDisplay?.show()
                } else {
                    sendTextMessage(message)
                    updateQueueStatus()
                }
            }
        }
    }
    /**
     * Sends the answer for a reopened question; the reply goes to handleChatUpdate, which redraws
     * or shows an error for codes of 400 and above.
     */
    fun sendQuestionAnswer(chatId: String, message: String, questionId: String) {
        QuestionAnswerRequest(
            message,
            salesIQChat?.chatId,
            questionId,
            salesIQChat?.conversationId
        ) { updatedChatId, status -> handleChatUpdate(updatedChatId, status) }.send()
    }

    /**
     * Reads the logs on the IO dispatcher for a status-2 chat and shows the log dialog on the main
     * thread.
     */
    override fun requestLog() {
        try {
            mainThreadCoroutineScope.launch(Dispatchers.IO) {
                if (StreamUtils.isNotNull(salesIQChat) && salesIQChat?.status == 2) {
                    val logs = ChatPrefs.getLogs()
                    withContext(Dispatchers.Main.immediate) {
                        logRequestDialogCoroutine(logs)
                    }
                }
            }
        } catch (th: Throwable) {
            Settings.log(th)
        }
    }

    override fun openFile(file: File) {
        val myIntent = Intent(Intent.ACTION_VIEW)
        val apkURI: Uri?

        if (Build.VERSION.SDK_INT >= 24) {
            myIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            apkURI = activity?.let {
                FileProvider.getUriForFile(
                    it,
                    activity?.packageName + ".siqfileprovider",
                    file
                )
            }
        } else {
            apkURI = Uri.fromFile(file)
        }
        var miniType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.name))

        if (miniType == null)
            miniType = "*/*"
        else if (miniType.startsWith("text/"))
            miniType = "text/*"
        myIntent.setDataAndType(apkURI, miniType)
        try {
            activity?.startActivity(myIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.no_app_to_open_file, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Enables the options menu, applies the language before any view is made, and styles the
     * host's action bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        updateLocale()
        if (activity != null) {
            actionBar = (activity as? AppCompatActivity)?.supportActionBar
        }
        if (actionBar != null) {
            if (StreamUtils.isNotNull(context)) {
                actionBar!!.setBackgroundDrawable(
                    ColorDrawable(
                        ColorUtils.getAttrColor(
                            context,
                            R.attr.toolbar_background
                        )
                    )
                )
            }
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.setDisplayShowTitleEnabled(true)
            actionBar!!.setDisplayShowHomeEnabled(true)
            actionBar!!.setHomeAsUpIndicator(null)
        }
    }

    /**
     * Results are handled in a coroutine on the IO dispatcher, so this returns at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mainThreadCoroutineScope.launch(Dispatchers.IO) {
            onActivityResultCoroutine(requestCode, resultCode, data)
        }
    }

    override fun afterTextChanged(s: Editable) {
    }

    /**
     * Builds the elapsed time text like updateWaitTimer, but hours wrap at 24: 90,061,000 ms gives
     * 1 hour, 1 minute, 1 second and "01:01", seconds being dropped when hours show.
     */
    override fun updateElapsedTime(elapsedMillis: Long) {
        val formatter: NumberFormat = DecimalFormat("00")
        val hours = elapsedMillis / (1000 * 60 * 60) % 24
        val minutes = elapsedMillis / (1000 * 60) % 60
        val seconds = elapsedMillis / 1000 % 60
        var timerText: String = ""
        if (hours != 0L) {
            timerText = formatter.format(hours)
        }
        if (minutes != 0L) {
            if (hours != 0L) {
                timerText = "$timerText:"
            }
            timerText += formatter.format(minutes)
        }
        if (seconds != 0L && hours == 0L) {
            if (minutes != 0L) {
                timerText = "$timerText:"
            }
            timerText += formatter.format(seconds)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        try {
            if (StreamUtils.isNotNull(salesIQChat)
                && salesIQChat?.status != 7
                && salesIQChat?.status != 6
                && salesIQChat?.status != 4
                && salesIQChat?.status != 3
                && StreamUtils.isNotNull(salesIQChat?.chatId)
            ) {
                val typeface  = AppPreferences.getRegularFont()
                val span = TypefaceSpan(typeface)
                val endChatTitle = SpannableString(context?.getString(R.string.menu_end_chat))
                endChatTitle.setSpan(span, 0, endChatTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                menu.add(Menu.NONE, 2, Menu.NONE, endChatTitle)
                menu.add(Menu.NONE, R.id.menu_chat_title, Menu.NONE, R.string.menu_chat_options)
            } else if (StreamUtils.isNotNull(salesIQChat) && salesIQChat?.status == 4) {
                val attenderId = Settings.getString(salesIQChat?.attenderId)
                if (attenderId.isNotEmpty() && !TextUtils.isEmpty(salesIQChat?.chatId) && Settings.isFeedbackEnabled() && Settings.isFeedbackMenuEnabled()) {
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_feedback)
                }
            }
            if (activity != null) {
                val window: Window? = activity?.window
                window?.statusBarColor = ColorUtils.getAttrColor(
                    activity,
                    R.attr.status_bar_color
                )
            }
            if (StreamUtils.isNotNull(context)) {
                actionBar?.setBackgroundDrawable(
                    ColorDrawable(
                        ColorUtils.getAttrColor(
                            context,
                            R.attr.toolbar_background
                        )
                    )
                )
            }
            updateTitle()
        } catch (e: Exception) {
            Settings.log(e)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun endChat() {
        ChatEndRequest(salesIQChat?.chatId, true).send()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
        mainThreadCoroutineScope = CoroutineScope(Dispatchers.Main)
        if (activity != null)
            (LocalBroadcastManager.getInstance(requireActivity())).registerReceiver(
                chatBroadcastReceiver, IntentFilter("receivelivechat")
            )
        awaitChatUpdateAndFetch()
        if (arguments != null) {
            // A new view of the same screen (back from the chat's details) keeps the chat it holds.
            chatId = salesIQChat?.chid ?: arguments?.getString("chid", null)
            conversationId = salesIQChat?.conversationId ?: arguments?.getString("convID", null)
            unreadCount = arguments?.getInt("unreadCount", 0)
            mainThreadCoroutineScope.launch {
                awaitChatUpdate()
                fetchChatSession(chatId, conversationId)
            }
        }
        val view: View = inflater.inflate(R.layout.fragment_chat, container, false)
        chatViewHolder = ChatViewHolder(view)
        val parentLayout = view.findViewById<RelativeLayout>(R.id.chat_parent_layout)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the scope stops any running initChatView coroutine with the view; a new view (back from the
        // chat's details) starts again in initChat.
        mainThreadCoroutineScope.cancel()
        isViewCreated = false
        AppPreferences.setChatOpened(false, "temp_chid")
    }

    override fun onDestroy() {
        super.onDestroy()
        ConversationsUtil.setListener(null)
        coroutineJob?.cancel()
        if (activity != null) LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(chatBroadcastReceiver)
    }

    fun updateTitle() {
        if (salesIQChat?.getStatus() != 3 && salesIQChat?.getStatus() != 4) {
            if (CommonUtil.isBotEnabled() && StreamUtils.isNotNull(salesIQChat) &&
                (salesIQChat?.getStatus() == 5 || salesIQChat?.getStatus() == 1)
            ) {
                val isTemporaryChat =
                    salesIQChat?.getChid() == "temp_chid" || salesIQChat?.getChid() == "trigger_temp_chid"
                if (isTemporaryChat || (salesIQChat?.getChid().equals(
                        AppPreferences.getPreferences()?.getString("proactive_chid", ""), true
                    ) && CommonUtil.isProactiveChatEnabled())
                ) {
                    actionBar?.setTitle(R.string.chat_title_proactive)
                    return
                }
            }
            if (StreamUtils.isNotNull(salesIQChat) &&
                (salesIQChat?.getStatus() == 1 || salesIQChat?.getStatus() == 5) &&
                (salesIQChat?.getAttenderId() == null ||
                        (StreamUtils.isNotNull(salesIQChat?.getAttenderId()) && salesIQChat?.getAttenderId()?.length == 0)) &&
                salesIQChat?.getChid() != "temp_chid" && salesIQChat?.getChid() != "trigger_temp_chid"
            ) {
                actionBar?.setTitle(R.string.chat_title_waiting)
                return
            }
            if (StreamUtils.isNotNull(salesIQChat) && !salesIQChat?.getQuestion().isNullOrEmpty()) {
                val formatter = MessageFormatter.getInstance()
                val title = formatter.format(salesIQChat?.getQuestion()?.let { StreamUtils.toDisplayText(it) })
                actionBar?.setTitle(title)
                return
            }
            if (StreamUtils.isNotNull(ChatConfig.ChatWindow.getTitle())) {
                actionBar?.setTitle(ChatConfig.ChatWindow.getTitle())
                return
            }
            actionBar?.setTitle(R.string.chat_title_default)
            return
        }
        // Chats in status 3 or 4 are titled with the attender's name, prefixed by the display id when present
        val attenderName: Spannable =
            MessageFormatter.getInstance().format(CommonUtil.unescapeHtml(salesIQChat?.getAttenderName()))
        val title: CharSequence =
            if (StreamUtils.isNotNull(salesIQChat?.getDisplayId()) && !salesIQChat?.getDisplayId().isNullOrEmpty()) {
                "#" + salesIQChat?.getDisplayId() + " | " + attenderName
            } else {
                attenderName.toString()
            }
        actionBar?.setTitle(title)
    }

    fun uploadCapturedImage() {
        try {
            if (CaptureState.isImageCaptured && StreamUtils.isNotNull(CaptureState.capturedFile)) {
                CaptureState.isImageCaptured = false
                val name = CaptureState.capturedFile.name
                val file = FileNameResolver.copyFile(CaptureState.capturedFile, name)
                sendFile(null, file, "image/jpg", file.length(), name)
                CaptureState.capturedFile = null
            }
        } catch (e: Exception) {
            CommonUtil.log(e)
        }
    }

    override fun showMessageDetails(imageView: ImageView, message: ChatMessage) {
        try {
            CommonUtil.hideKeyboard(chatViewHolder.getMessageInput())
            val chatDetailFragment = MediaPreviewFragment()
            val bundle = Bundle()
            bundle.putString("chat_id", salesIQChat?.getChid())
            bundle.putString("message_id", message.getMessageId())
            bundle.putLong("time", message.getTime())
            if (message.getSender()?.startsWith("$") == true && StreamUtils.isNotNull(context)) {
                context?.resources?.getString(R.string.chat_bot_name)?.let { botName ->
                    bundle.putString("display_name", botName)
                }
            } else {
                val agent = MessageFormatter.getInstance().format(CommonUtil.unescapeHtml(message.getDisplayName()))
                bundle.putString("display_name", agent.toString())
            }
            message.getAttachment()?.getFileName()?.let { fileName ->
                bundle.putString("file_name", fileName)
            }
            chatDetailFragment.arguments = bundle
            if (StreamUtils.isNotNull(activity)) {
                activity?.supportFragmentManager?.beginTransaction()?.setReorderingAllowed(true)
                    ?.add(R.id.fragment_container, chatDetailFragment, MediaPreviewFragment::class.java.name)
                    ?.addToBackStack(MediaPreviewFragment::class.java.name)?.commit()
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
        chatViewHolder.getStatusTextView().text = resources.getString(R.string.chat_waiting_message)
        salesIQChat?.setQueueStartTime(TimeUtils.getServerTime().toLong())
        ChatProvider.updateChat(salesIQChat)
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (StreamUtils.isNotNull(activity) && StreamUtils.isNotNull(salesIQChat)) {
                    activity?.runOnUiThread {
                        startCountdownTimer(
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
            if (chatId == null) {
                throw Exception("Chat id is empty")
            }
            if (StreamUtils.isNull(chatName) || StreamUtils.isNull(salesIQChat)) {
                val initializedChat = withContext(Dispatchers.IO) {
                    this@ChatFragment.loadInitialChat()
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
        respondedMessageType: ChatMessage.MessageType?,
        senderId: String?,
        messageKey: String?
    ) {
        var respondedMessage: ChatMessage.RespondedMessage? = null
        if (StreamUtils.isNotNull(respondedMessageType) || StreamUtils.isNotNull(senderId) || StreamUtils.isNotNull(messageKey))
            respondedMessage = ChatMessage.RespondedMessage(respondedMessageType, senderId, messageKey)
        if (StreamUtils.isNotNull(salesIQChat)) {
            if (StreamUtils.isNotNull(chatViewHolder.getMessageInput()))
                CommonUtil.hideKeyboard(chatViewHolder.getMessageInput())
            salesIQChat?.let {
                if (it.getStatus() == 2) {
                    sendCardMessage(message, respondedMessage)
                } else if (it.getStatus() == 6) {
                    if (!CommonUtil.isGdprEnabled()) {
                        if (StreamUtils.isNotNull(respondedMessage)) {
                            sendQuestion(message, respondedMessage)
                        } else {
                            sendQuestionText(message)
                        }
                    } else if (CommonUtil.isConsentRequired()) {
                        var alertDialog: AlertDialog? = null
                        val builder: AlertDialog.Builder? = activity?.let { activity -> DialogUtils.createBuilder(activity) }
                        val msglayout = activity?.layoutInflater?.inflate(R.layout.dialog_consent, null)
                        builder?.setView(msglayout)
                        builder?.setTitle(getString(R.string.livechat_gdpr_consent_title))
                        val msgtext: TextView? = msglayout?.findViewById(R.id.consent_text)
                        msgtext?.typeface = AppPreferences.getTypeface()
                        msgtext?.movementMethod = LinkMovementMethod.getInstance()
                        val consentText = getString(R.string.livechat_gdpr_chatconsent)
                        val learnMoreText = getString(R.string.livechat_gdpr_learnmore)
                        val link = CommonUtil.getPrivacyPolicyUrl()
                        if (TextUtils.isEmpty(link))
                            msgtext?.text = consentText
                        else {
                            val fullText = "$consentText $learnMoreText"
                            val consentSpannable = SpannableString(fullText)
                            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    CommonUtil.openUrl(link, this@ChatFragment)
                                    widget.invalidate()
                                }
                            }
                            // The clickable range starts at consentText.length + 1 to skip the joining
                            // space, so only learnMoreText opens the privacy link; e.g. consentText of 20 chars
                            // gives spans from 21 to the end.
                            consentSpannable.setSpan(clickableSpan, consentText.length + 1, consentSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            consentSpannable.setSpan(
                                ForegroundColorSpan(ColorUtils.getAccentColor(activity)),
                                consentText.length + 1,
                                consentSpannable.length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            msgtext?.text = consentSpannable
                        }
                        builder?.setPositiveButton(R.string.livechat_gdpr_accept) { _, _ ->
                            if (StreamUtils.isNotNull(respondedMessage)) {
                                sendQuestion(message, respondedMessage)
                            } else {
                                sendQuestionText(message)
                            }
                            updateQueueStatus()
                        }
                        builder?.setNegativeButton(R.string.livechat_gdpr_decline) { dialog, _ ->
                            dialog.dismiss()
                        }
                        alertDialog = builder?.create()
                        alertDialog?.let { dialog ->
                            dialog.setOnShowListener {
                                dialog.findViewById<TextView>(android.R.id.button1)?.setTextColor(ColorUtils.getAccentColor(activity))
                                dialog.findViewById<TextView>(android.R.id.button2)?.setTextColor(ColorUtils.getAccentColor(activity))
                            }
                        }
                        alertDialog?.show()
                    } else {
                        if (StreamUtils.isNotNull(respondedMessage)) {
                            sendQuestion(message, respondedMessage)
                        } else {
                            sendQuestionText(message)
                        }
                        updateQueueStatus()
                    }
                }
            }
        }
    }

    override fun loadMoreMessages(message: ChatMessage) {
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

    override fun onMessageItemClick(message: ChatMessage, position: Int) {
        showMessageMenu(message)
    }

    override fun copyMessageText(message: ChatMessage) {
        if (message.getMessageType() != ChatMessage.MessageType.Text && message.getMessageType() != ChatMessage.MessageType.Question) {
            return
        }
        if (StreamUtils.isNotNull(activity)) {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(message.getContent(), message.getContent())
            clipboard.setPrimaryClip(clip)
        }
        Toast.makeText(context, R.string.chat_message_copied, Toast.LENGTH_SHORT).show()
    }

    private val BOT_CHAT: Int = 4

    private var pendingMessage: String? = null
    private var waitingTimer: WaitingTimer? = null
    private var queueTimer: QueueTimer? = null

    private val bCharacter32: Char = ' '

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (StreamUtils.isValid(activity)) {
                    activity?.onBackPressed()
                }
                return true
            }

            R.id.menu_chat_title -> {
                showChatMenu()
                return true
            }

            2 -> {
                if (salesIQChat == null) {
                    val chid =
                        if (StreamUtils.isValid(arguments)) arguments?.getString("chid", null) else null
                    val convId =
                        if (StreamUtils.isValid(arguments)) arguments?.getString("convID", null) else null
                    salesIQChat =
                        if (StreamUtils.isValid(convId)) ChatUtil.getChatByConversationId(convId) else ChatUtil.getChat(
                            chid
                        )
                }

                if (StreamUtils.isValid(salesIQChat)) {
                    showEndChatConfirmation()
                }
                return true
            }

            1 -> {
                closeChat()
                return true
            }

            else -> {}
        }
        return false
    }

    override fun openChat(chatId: String) {
        salesIQChat = ChatUtil.getChat(chatId)
        if (salesIQChat == null) {
            salesIQChat = ChatUtil.getChat("temp_chid")
        }
        if (salesIQChat == null) {
            salesIQChat = ChatUtil.getChat("trigger_temp_chid")
        }
        if (!StreamUtils.isValid(salesIQChat)) {
            return
        }
        val department = DepartmentUtils.getDepartment(salesIQChat?.departmentId)
        if (salesIQChat?.status == 7) {
            showChatMessages(salesIQChat, ChatUtil.getMessageLimit())
        } else if (!department.isOnline && ChatUtil.getWaitingTime() > 0) {
            openChatSession(salesIQChat!!.chid)
        } else {
            // Chats with a real id reopen as they are. Temporary ids go through
            // confirmThenSend with their last message.
            if (StreamUtils.isValid(salesIQChat?.chid) && !salesIQChat?.chid.equals(
                    "temp_chid", true
                ) && !salesIQChat?.chid.equals(
                    "trigger_temp_chid", true
                )
            ) {
                showProactiveQuestion(salesIQChat)
                return
            }
            confirmThenSend(
                salesIQChat,
                chatViewModel.getLastMessage(salesIQChat!!.chid),
                false
            )
        }

    }

    fun retryCurrentChat() {
        showChatMessages(salesIQChat, ChatUtil.getMessageLimit())
    }

    override fun onPause() {
        super.onPause()
        ChatUtil.saveDraft(chatViewHolder.messageInput)
        AppPreferences.setChatActive(false, "temp_chid")
        queueTimer?.cancel()
        chatCloseTimer?.cancel()
        waitingTimer?.cancel()
        sendTypedMessage()
        AudioPlayer.release()
    }

    override fun onClick(v: View) {
        if (v === chatViewHolder.attachButton) {
            if (ChatUtil.isAttachmentEnabled()) {
                val dialogBuilder = activity?.let { DialogUtils.getBuilder(it) }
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
                val startChar = (curChar.toInt() - bCharacter32.toInt()) <= 0
                if (!gotStart) {
                    if (startChar) startPos++ else gotStart = true
                } else {
                    if (startChar) endPos-- else break
                }

            }
            inputText = inputText.subSequence(startPos, endPos+1).toString()

            val len = inputText.length
            if (len == 0) {
                return
            }

            val conversationId = ChatStore.getConversation()
            val chatID = ChatStore.getChatId()

            val isInitPending =
                (chatID == null && conversationId == null) ||
                        ChatUtil.isChatSessionInvalid(chatID) || ChatUtil.isConversationInvalid(
                    conversationId
                )
            // When setup is pending and a pre-chat form is enabled (or the consent is asked), the
            // first message starts the chat, after consent if that is required.
            if ((ChatUtil.isPreChatFormEnabled() || ChatUtil.isConsentRequired()) && isInitPending) {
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
        chatAdapter?.notifyDataSetChanged()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateInputState(false)
        if (ConnectionState.getStatus() != ConnectionState.Status.CONNECTED) {
            TimeUtils.reconnect()
        } else if (StreamUtils.isValid(salesIQChat) && salesIQChat?.status == 2 && draftText.isEmpty() && StreamUtils.isValid(initHandler)) {
            initHandler?.removeMessages(0)
            initHandler?.sendEmptyMessage(0)
        }
    }

    override fun onTick(i: Int) {
        if (!StreamUtils.isValid(salesIQChat) || salesIQChat?.timerState == 0) {
            return
        }
        chatViewHolder.timerLayout.visibility = 0
        val message = resources.getString(R.string.chat_messages_endchattimer)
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
        val isInputBlank = isMessageEmpty()
        if (isInputBlank) {
            when (event.action) {
                // ACTION_DOWN starts recording.
                MotionEvent.ACTION_DOWN -> {
                    if (StreamUtils.isValid(activity) && ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.RECORD_AUDIO
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        if (PermissionHelper.isPermissionDenied(Manifest.permission.RECORD_AUDIO)) {
                            PermissionHelper.showPermissionDialog(
                                activity,
                                305,
                                resources.getString(R.string.record_audio_permission_message)
                            ).setOnDismissListener { di -> onPermissionDialogDismissed(di) }
                        } else {
                            ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf(Manifest.permission.RECORD_AUDIO),
                                305
                            )
                        }
                        return true
                    }
                    chatViewHolder.recordingView.visibility = 0
                    chatViewHolder.recordIcon.setColorFilter(
                        ColorUtils.getColor(
                            chatViewHolder.recordIcon.context,
                            R.attr.record_icon_active_color
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                    chatViewHolder.inputLayout.setVisibility(View.INVISIBLE)
                    queuePosition = event.rawX.toInt()
                    swipeWidth = AppPreferences.getScreenWidth()/4

                    startRecording()
                }

                // ACTION_UP and ACTION_CANCEL both finish the recording.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val wasAttached = isAttached
                    stopRecording()
                    if (wasAttached && getElapsedSeconds() >= 1) {
                        if (StreamUtils.isValid(salesIQChat) && salesIQChat?.status == BOT_CHAT) {
                            resetChatViewState()
                            resetQueueState()
                            return true
                        }

                        val file: File?
                        if (StreamUtils.isValid(attachmentUri?.getPath())) {
                            file = File(attachmentUri?.getPath())
                            MediaScannerConnection.scanFile(
                                activity,
                                arrayOf(file.absolutePath),
                                null,
                                MediaScannerConnection.OnScanCompletedListener { path: String?, uri: Uri? ->
                                    onScanCompleted(
                                        path,
                                        uri
                                    )
                                })
                        } else {
                            file = null
                        }

                        val displayName = DeviceUtil.FileInfo.getDisplayName(attachmentUri)
                        val fileName = FileNameResolver.getFileName(attachmentUri)
                        val separatorIndex = fileName.lastIndexOf("_")
                        val baseName =
                            fileName.substring(0, if (separatorIndex < 0) fileName.length else separatorIndex)
                        val mp3FileName = "$baseName.mp3"
                        try {
                            val timeStamp = TimeUtils.getServerTime()
                            val mp3File: File? = if (file != null) {
                                val nameIndex = file.nameWithoutExtension.lastIndexOf("_")
                                File(
                                    file.getParentFile()?.getAbsolutePath() + '/' + file.nameWithoutExtension
                                        .substring(
                                            0,
                                            if (nameIndex < 0) file.nameWithoutExtension.length else nameIndex
                                        ) + '_' + timeStamp + ".mp3"
                                )
                            } else null
                            mp3File?.createNewFile()
                            if (StreamUtils.isValid(mp3File) && file != null && file.exists()) {
                                file.renameTo(mp3File)
                            }
                            uploadFile(
                                null,
                                mp3File,
                                "audio/mpeg",
                                mp3File?.length() ?: 0L,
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

                // ACTION_MOVE tracks the slide-to-cancel gesture.
                MotionEvent.ACTION_MOVE -> {
                    if (StreamUtils.isValid(audioRecorder)) {
                        if ((event.rawX - event.rawX.toInt()) > 0.5) {
                            audioRecorder?.updateSlideState(false)
                        } else {
                            audioRecorder?.updateSlideState(true)
                        }
                    }
                    val swipeDistance = (queuePosition - event.rawX).toInt()
                    val isRTL = DeviceUtil.isRtl()
                    // In RTL this gate passes only when swipeDistance < 0, and the branch inside needs swipeDistance > 0.
                    // So in RTL the layout always falls through to the reset below.
                    if ((isRTL && swipeDistance < 0) || !isRTL) {
                        if (swipeDistance > 0) {
                            chatViewHolder.recordingLayout.x = -swipeDistance.toFloat()
                            // The factor is 1 at the press point and drops to 0 at swipeWidth. For
                            // example, with a 1080 px screen swipeWidth is 270, and swipeDistance = 135 gives
                            // alpha 0.5.
                            val translationFactor: Float =
                                (swipeWidth - abs(swipeDistance)).toFloat() / swipeWidth
                            if (!(translationFactor <= 0f) && !(StreamUtils.isValid(salesIQChat) && salesIQChat?.status == BOT_CHAT)) {
                                chatViewHolder.recordingLayout.alpha = translationFactor
                                return true
                            }
                            if (isAttached) {
                                try {
                                    if (StreamUtils.isValid(activity)) {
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
                if (!permissions.isEmpty() && permissions[0].equals(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        true
                    ) && grantResults[0] == 0
                ) {
                    val intent = Intent("android.intent.action.GET_CONTENT")
                    intent.type = "*/*"
                    intent.addCategory("android.intent.category.OPENABLE")
                    try {
                        startActivityForResult(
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
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return
                }
                PermissionHelper.setPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            302 -> {
                if (!permissions.isEmpty() && permissions[0].equals(
                        Manifest.permission.CAMERA,
                        true
                    ) && grantResults[0] == 0
                ) {
                    takePicture()
                    return
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    return
                }
                PermissionHelper.setPermissionDenied(Manifest.permission.CAMERA)
            }
        }
    }

    private var chatBinding: ChatBinding? = null
    private var isViewCreated: Boolean = false
    private var chatItemViewHolder: ChatItemViewHolder? = null
    private var isKeyboardOpen: Boolean = false

    override fun showChatFragment() {
        val chatFragment = ChatInfoFragment()
        val bundle = Bundle()
        val chat = salesIQChat
        bundle.putString("chid", chat?.chid)
        chatFragment.arguments = bundle
        if (activity != null) {
            val transaction = activity?.supportFragmentManager?.beginTransaction()?.replace(IdRes.fragmentContainer, chatFragment, ChatInfoFragment::class.java.name)?.addToBackStack(ChatInfoFragment::class.java.name)
            transaction?.commit()
        }
    }

    override fun onResume() {
        super.onResume()
        doOnResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(runCatching { initChat() }.isFailure) {
            onBackPressed()
        }
    }

    override fun onBackPressed(): Boolean {
        try {
            ChatSession.ensureStarted()
            ChatSession.logEvent("CHATVIEW_CLOSE", salesIQChat)
            if (isPresent(salesIQChat) && salesIQChat?.status != 4) {
                if (!ChatSession.isRunning())
                    mainThreadCoroutineScope.launch(Dispatchers.IO) {
                        chatViewModel.deleteQuestion(salesIQChat!!.chid, 0)
                    }
                ChatSession.setUnreadCount(SalesIQ.PushSettings.getUnreadCount())
            }
            try {
                ChatSession.setChatOpen(isSessionActive)
            } catch (e1: Exception) {
                ChatSession.logError(e1)
            }
        } catch (e1: Exception) {
            ChatSession.logError(e1)
        }
        if (isPresent(SalesIQ.applicationManager)) {
            val manager: SalesIQApplicationManager? = SalesIQ.applicationManager
            manager?.handler?.post { resetChatManager() }
        }
        return false
    }

    // The chat screen is never shown as an overlay.
    override fun isOverlayEnabled(): Boolean = false

    fun showInputDialog() {
        val dialog = activity?.let { DialogUtils.createDialogBuilder(it) }
        val linearLayout = LinearLayout(activity)
        linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val input = EditText(activity)
        input.typeface = UiUtils.typeface
        val params: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(UiUtils.dpToPx(16f), UiUtils.dpToPx(16f), UiUtils.dpToPx(16f), 0)
        input.layoutParams = params
        if (isPresent(SalesIQ.VisitorInfo.getEmail())) {
            input.setInputText(SalesIQ.VisitorInfo.getEmail())
        }
        linearLayout.addView(input)
        dialog?.setView(linearLayout)
        dialog?.setTitle(StringIds.inputDialogTitle)
        dialog?.setPositiveButton(StringIds.inputDialogPositive) { di, which -> onTranscriptEmailEntered(input, this, di, which) }
        dialog?.setOnDismissListener { _ -> }
        val builtDialog = dialog?.create()
        builtDialog?.setOnShowListener { di -> applyPositiveButtonColor(builtDialog, this, di) }
        builtDialog?.show()

        // Open the keyboard
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    override fun onMessageFailed(chatId: String, messageId: String) {
        chatViewModel.updateMessageStatus(chatId, messageId, ChatMessage.MessageStatus.Failure)
        chatViewModel.updateMessageSeen(chatId, messageId, null)
    }

    private inner class InitHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (salesIQChat == null) {
                sendEmptyMessageDelayed(0, 3000)
            } else {
                val input = chatViewHolder.inputView.text.toString()
                val message = input.trim { it <= ' ' }
                if (!draftText.equals(message, ignoreCase = true)) {
                    app.form.MessageSender(salesIQChat?.departmentId, message, ChatSession.getSessionKey(), salesIQChat?.chid).send()
                    draftText = message
                }
                sendEmptyMessageDelayed(0, 3000)
            }
        }
    }

    private inner class TimerHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (pendingCount <= maxDuration) {
                if (isTyping) {
                    val timeZone = "UTC"
                    val utc = TimeZone.getTimeZone(timeZone)
                    val timeFormat: DateFormat = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                    timeFormat.timeZone = utc
                    // Elapsed time since pendingTime is formatted as a date in UTC so the
                    // epoch offset is zero; 75,320 ms elapsed shows as "1:15.32". Minutes wrap
                    // after 59 because "m" is minute-of-hour.
                    val time = timeFormat.format(Date(System.currentTimeMillis() - pendingTime))
                    chatViewHolder.timerView.text = time
                    pendingCount = pendingCount + 1
                    // Ticks every 100 ms while isTyping and pendingCount is at most maxDuration.
                    typingHandler?.sendEmptyMessageDelayed(0, 100)
                }
            }
            // Once the count reaches maxDuration, a synthetic ACTION_UP is sent to the chat view so the
            // same touch handling that ends a manual press also ends this one.
            if (pendingCount >= maxDuration) {
                try {
                    val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0)
                    chatViewHolder.chatView.dispatchTouchEvent(event)
                } catch (e: Exception) {
                    ChatSession.logError(e)
                }
            }
        }
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        private var firstVisible: Int = 0
        private var totalCount: Int = 0
        private var visibleCount: Int = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            totalCount = linearLayoutManager?.itemCount ?: 0
            visibleCount = linearLayoutManager?.childCount ?: 0
            firstVisible = linearLayoutManager?.findLastVisibleItemPosition() ?: 0
            val messages = chatViewModel.messagesState.value
            val lastMessage = messages?.sortedBy { it.serverTime }?.lastOrNull()

            // Loads more only when the oldest row (the last adapter position) shows, the
            // transcript is active, and the chat has a department or status 7. Then either no
            // trigger has been requested yet, or sync is idle, the newest message has a server
            // time, and its sequenceId is missing (-1) or greater than 1.
            val shouldLoadTranscript = (
                chatViewModel.transcriptState.value.isActive &&
                    (isPresent(salesIQChat?.departmentId) || (salesIQChat?.status == 7)) &&
                    (firstVisible == totalCount - 1) &&
                    (
                        (chatViewModel.syncState.value.isSyncing == false &&
                            isPresent(lastMessage?.serverTime) &&
                            (lastMessage?.sequenceId ?: -1L).let { !(it != -1L && it <= 1L) }
                        ) || !triggerRequested
                    )
                )

            if (shouldLoadTranscript) {
                chatViewModel.updateChatSession(
                    salesIQChat?.sessionId,
                    salesIQChat?.departmentId,
                    salesIQChat!!.chid,
                    salesIQChat?.visitorId,
                    lastMessageTime = lastMessage?.serverTime,
                    prechat = !triggerRequested,
                    isChatEnded = salesIQChat?.status == 7
                )
                autoRefreshEnabled = true
            }
        }
    }

    // ---- The screen's own members that its code calls: the start, the refreshes, the sends and the dialogs.

    private val bannerEnterAnimation: Lazy<Animation?> = lazy { slideUpAnimation }
    private val bannerExitAnimation: Lazy<Animation?> = lazy { slideDownAnimation }
    private var chatName: String? = null
    private var triggerRequested = false
    private var observersStarted = false
    private var chatUpdate: Job? = null

    private val isSessionActive: Boolean
        get() = ChatSession.isSessionActive()

    /**
     * The screen's start, once its view exists: the list and the chat (initChatView), the observers of the chat's
     * messages and the chat's own start (initializeChatView), and the pre-chat form the screen may need
     * (VisitorConfigFetcher). Called again from onResume, where it does nothing more.
     */
    private fun initChat() {
        if (isViewCreated) return
        isViewCreated = true
        initChatView()
        VisitorConfigFetcher(ChatSession.getAvuid(), ChatSession.getSessionId()).apply {
            setListener { if (isAdded) updateViewState() }
        }.launchIfReady()
    }

    /** Runs the wait for a bot's triggered chat (waitForTriggerIfNeeded); the chat is read once it ends. */
    private fun awaitChatUpdateAndFetch() {
        chatUpdate = mainThreadCoroutineScope.launch { waitForTriggerIfNeeded() }
    }

    private suspend fun awaitChatUpdate() {
        chatUpdate?.join()
    }

    /** The chat the screen was opened with: by its key (convID) when given, else by its chat id. */
    private fun fetchChatSession(chatId: String?, conversationId: String?) {
        val chat = (conversationId?.let { Settings.getChatByConversationId(it) } ?: Settings.getChat(chatId)) ?: return
        if (salesIQChat == null) salesIQChat = chat
    }

    /** The list and the chat's messages, the observers, then the chat's own start. */
    private suspend fun forwardSuspendLoad() {
        initializeRecyclerView(conversationId, chatId)
        initializeObservers()
        initializeChatView()
        chatName = salesIQChat?.question
    }

    private fun resetChatInput() {
        updateViewState()
        updateSendButton(false)
    }

    /** Taps on a row open the message's menu (onMessageItemClick); the send button sends; Skip skips the form's question. */
    private fun initializeViews() {
        chatViewHolder.sendButton.setOnClickListener(this)
        chatViewHolder.attachButton.setOnClickListener(this)
        chatViewHolder.skipButton.setOnClickListener { sendSkip() }
        val detector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean = true
        })
        chatViewHolder.recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (detector.onTouchEvent(e)) {
                    val row = rv.findChildViewUnder(e.x, e.y) ?: return false
                    val position = rv.getChildAdapterPosition(row)
                    if (position != RecyclerView.NO_POSITION) chatAdapter?.getMessage(position)?.let { onMessageItemClick(it, position) }
                }
                return false
            }
        })
    }

    /** The screen follows the chat's messages and its state from the view model (collectDataFromViewModel). */
    private fun initializeObservers() {
        if (observersStarted) return
        observersStarted = true
        collectDataFromViewModel()
    }

    /** The chat as the store holds it now (its ids change once the server starts it). */
    private fun reloadChatData() {
        val current = salesIQChat ?: conversationId?.let { Settings.getChatByConversationId(it) } ?: Settings.getChat(chatId)
        val stored = current?.let { Settings.getChat(it.convID ?: it.chid) ?: Settings.getChat(it.chid) }
        if (stored != null) {
            salesIQChat = stored
            chatId = stored.chid
            chatAdapter?.setChat(stored)
        }
    }

    private fun refreshChatState() {
        reloadChatData()
        updateTitle()
    }

    /** The chat's title, queue, input and menu as its state now asks. */
    private fun updateChatState() {
        updateTitle()
        updateQueueStatus()
        updateViewState()
        activity?.invalidateOptionsMenu()
    }

    private fun updateChatViews() = updateChatState()

    /**
     * The chat and its messages as the store holds them now: the list (newest at the bottom), title, queue and input;
     * a new message of the operator that asks for the app's logs opens the log dialog (requestLog).
     */
    private fun refreshMessages() {
        if (!isAdded || !::chatViewHolder.isInitialized) return
        // A result handler (the camera's) calls from the background: the views are drawn on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThreadCoroutineScope.launch(Dispatchers.Main) { refreshMessages() }
            return
        }
        reloadChatData()
        val messages = chatViewModel.messagesState.value?.sortedWith(TimestampComparator())
        val newest = messages?.firstOrNull { it.isTyping != true }
        // The list moves to the newest row (updateViewState) only when a newer message came or the visitor sent one:
        // the older page and changes to the rows shown leave it where the visitor scrolled.
        val keepPosition = newest?.id == newestMessageId
        newestMessageId = newest?.id
        updateChatState()
        if (keepPosition) linearLayoutManager?.scrollToPosition(RecyclerView.NO_POSITION)
        // The form's waiting question (the newest row) may offer Skip; once it is answered or skipped, it goes.
        chatViewHolder.skipButton.visibility =
            if (ChatSession.isFormPending() && newest?.meta?.skippable == true) View.VISIBLE else View.GONE
        messages?.let { updateMessages(it) }
        chatViewModel.messagesState.value?.lastOrNull { it.isTyping != true }
            ?.takeIf { it.messageType == MessageType.RequestLog && it.id != logRequestId }
            ?.let {
                logRequestId = it.id
                requestLog()
            }
    }

    private var logRequestId: String? = null

    private var newestMessageId: String? = null

    /** What the live events tell the screen ("receivelivechat"): its chat changed, an operator joined, a mail went. */
    private fun onChatBroadcast(intent: Intent) {
        if (intent.getStringExtra("message") != "refreshchat") return
        refreshMessages()
        if (intent.getBooleanExtra("show_connected_to_banner", false)) {
            handleConnectedToBannerVisibility(true, intent.getStringExtra("attender_name"))
        }
        if (intent.getBooleanExtra("sentmail", false)) {
            Toast.makeText(context, R.string.transcript_sent, Toast.LENGTH_SHORT).show()
        }
    }

    /** After each update of the list: the visitor has seen the chat's messages, so their reads go to the server. */
    private fun sessionCollector() = readMessageInServerIfPossible()

    private fun refreshInputViews() = updateHintVisibility()

    internal fun setStatusMessage(text: String? = getString(R.string.chat_large_file)) {
        chatViewHolder.statusText.text = text
        chatViewHolder.statusText.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun forwardTextUpdate(text: String) = setStatusMessage(text)

    private fun setHeaderText(text: String) {
        actionBar?.subtitle = text
    }

    private fun setMessageInputEnabled(enabled: Boolean) {
        chatViewHolder.msgEditText.isEnabled = enabled
        chatViewHolder.sendButton.alpha = if (enabled) 1f else 0.38f
    }

    private fun toggleChatInput(enabled: Boolean) = setMessageInputEnabled(enabled)

    private fun updateInputState(enabled: Boolean) = updateSendButton(enabled)

    private fun updateLayout() = updateViewState()

    private fun applyChatData(chat: Chat) {
        salesIQChat = chat
        updateChatState()
    }

    private fun resetInputState() {
        chatViewHolder.msgEditText.setText("")
        updateSendButton(false)
    }

    private fun resetMessageInput() = resetInputState()

    private fun resetChatView() {
        resetInputState()
        resetChatViewState()
    }

    private fun onTextInputSubmit(text: String, shouldOffline: Boolean) = sendMessage(text)

    /** Sends the text the visitor typed: it starts a new chat, or goes into the chat as its state says. */
    private fun sendMessage(text: String) = sendEnteredMessage(text)

    /** Sends the chat's stored text (isText false) or the typed one, under the message id when given. */
    internal fun sendMessage(text: String, isText: Boolean, messageId: Long?) {
        if (isText || messageId == null) sendMessage(text)
        else buildMessage(salesIQChat, text)?.copy(id = messageId.toString())?.let { confirmThenSend(salesIQChat, it, false) }
    }

    internal fun sendQuestion(text: String) = sendQuestion(text, null)

    /** Sends the visitor's message into the chat an operator answers. */
    private fun sendPendingMessage(message: String) {
        resetInputState()
        buildMessage(salesIQChat, message)?.let { sendMessage(salesIQChat, it) }
    }

    private fun sendPendingText(text: String) = sendPendingMessage(text)

    /** A message written while the chat's start waits for the app's form: the answer to the form's question. */
    private fun sendDeferredMessage(text: String, showMessage: Boolean) = sendFormAnswer(text, showMessage, null)

    private fun sendConversationFlowMessage(text: String) = sendFormAnswer(text, true, null)

    private fun sendTextMessage(text: String) = sendTextMessage(text, false)

    /** A card reply that answers a message of the bot. */
    internal fun sendCardMessage(text: String?, respondedMessage: ChatMessage.RespondedMessage?) {
        if (respondedMessage == null) return sendCardMessage(text)
        val message = MessageBuilder.createMessage(
            salesIQChat, text, TimeUtils.getCurrentTime(), ChatSession.getVisitorName(), ChatSession.getVisitorEmail()
        )?.copy(respondedMessage = respondedMessage) ?: return
        chatViewModel.postMessage(message)
        sendMessage(salesIQChat, message)
    }

    /**
     * Sends a message of the chat: a chat still under a placeholder id (its question) is first started on the server
     * with its department (startDepartmentChat); any other chat takes it as it is.
     */
    private fun sendMessage(chat: Chat?, message: ChatMessage?, isRetry: Boolean) {
        if (chat == null || message == null) return
        if (chat.chid.equals("temp_chid", true) || chat.chid.equals("trigger_temp_chid", true)) {
            if (isRetry) chatViewModel.addMessage(message)
            startDepartmentChat(chat)
        } else {
            sendMessage(chat, message)
        }
    }

    /** Starts a new chat with the text and the app's form (after the consent, when one was asked). */
    private fun initiateChat(text: String) = sendMessageText(text)

    private fun connectToDepartment(chat: Chat?) =
        sendMessageWithConsent(chat, chat?.question.orEmpty(), Settings.getChatInitiationType(), true, null)

    private fun startChat(chat: Chat?, mode: String) {
        if (ChatSession.isChatEnabled(mode)) startChat(chat, chat?.question, null)
    }

    private fun onDepartmentDialogCancelled(dialog: DialogInterface) {
        setInputText(chatViewHolder.msgEditText, salesIQChat?.pendingMessage ?: salesIQChat?.question)
        dialog.dismiss()
    }

    private fun showOfflineForm() = showFormAlert()

    /** Asks the visitor to confirm the question before it starts the chat. */
    private fun showConfirmationDialog(text: String?, listener: DialogInterface.OnClickListener) {
        val activity = activity ?: return
        DialogUtils.createBuilder(activity).setMessage(text).setPositiveButton(R.string.chat_send, listener)
            .setNegativeButton(R.string.livechat_chat_rate_cancel) { dialog, _ -> dialog.dismiss() }.show()
    }

    private fun showConfirmDialog() = showFileSizeLimitDialog()

    /** The reply to the reopened chat's question: the chat as the server now has it. */
    private fun handleChatUpdate(chatId: String?, status: Int) {
        if (status >= 400) handleChatError(chatId ?: return, status) else refreshMessages()
    }

    private fun startChatTimer(startTime: Long, serverTime: Long) = updateElapsedTime(serverTime - startTime)

    private fun showChatMessages(chat: Chat?, limit: Int) {
        chat ?: return
        chatViewModel.loadMessages(chat.visitorId, chat.convID, chat.chid, chat.question, isFirstLoad = true)
    }

    private fun onAttachmentDialogDismissed() {
        activeDialog?.dismiss()
    }

    /** The attach dialog's option: the camera, the gallery or a file. */
    private fun onAttachmentOptionSelected(adapter: AttachmentOptionsAdapter, fragment: ChatFragment, position: Int) {
        activeDialog?.dismiss()
        when (adapter.getItem(position).icon) {
            R.drawable.ic_attachment_camera -> takePicture()
            else -> verifyPermissionAndOpenFilePicker()
        }
    }

    private fun sendFileMessage(file: File?, mimeType: String?, fileSize: Long, fileName: String?, messageTime: Long) =
        uploadFile(null, file, mimeType, fileSize, fileName, messageTime)

    private fun sendFile(stream: InputStream?, file: File?, mimeType: String, fileSize: Long, fileName: String) =
        uploadFile(stream, file, mimeType, fileSize, fileName, TimeUtils.getCurrentTime())

    /** The consent accepted: with the app's form the chat starts through the form, else as a chat without one. */
    private fun onConsentDialogClick(fragment: ChatFragment, text: String, dialog: DialogInterface, which: Int) {
        if (!ChatUtil.isPreChatFormEnabled()) return fragment.onConsentAccepted(text)
        fragment.saveGdprConsent()
        fragment.sendEnteredMessage(text, dialog, which)
    }

    /** The visitor accepted the consent: it is kept, and the text starts the chat. */
    override fun onConsentAccepted(text: String) {
        saveGdprConsent()
        sendEnteredMessage(text)
    }

    private fun onConsentAgreed(message: String, dialog: DialogInterface, which: Int) {
        saveGdprConsent()
        sendTextMessage(message)
        updateQueueStatus()
    }

    /** Rates the ended chat and gives feedback (the options menu's "Rate this chat"). */
    private fun closeChat() {
        val chat = salesIQChat ?: return
        val activity = activity ?: return
        val ratings = arrayOf(getString(R.string.rating_good), getString(R.string.rating_neutral), getString(R.string.rating_bad))
        var rating = 0
        val feedback = EditText(activity).apply { setHint(R.string.rating_feedback_hint) }
        DialogUtils.createBuilder(activity).setTitle(R.string.rating_title)
            .setSingleChoiceItems(ratings, -1) { _, which -> rating = 3 - which }
            .setView(feedback)
            .setPositiveButton(R.string.rating_submit) { dialog, _ ->
                RatingRequest(chat.visitorId, rating, feedback.text.toString()) { code ->
                    if (code / 100 == 2) Toast.makeText(context, R.string.rating_thanks, Toast.LENGTH_SHORT).show()
                }.send()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.livechat_chat_rate_cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /** The chat's menu dialog: end, email the transcript, and the chat's details (onMenuOptionSelected). */
    private fun showChatMenu() {
        val activity = activity ?: return
        val options = listOf(
            MenuOption(getString(R.string.menu_end_chat), 0, R.id.menu_end_chat),
            MenuOption(getString(R.string.menu_email_transcript), 0, R.id.menu_share_transcript),
            MenuOption(getString(R.string.menu_chat_info), 0, R.id.menu_chat_info)
        )
        val adapter = DialogAdapter(activity, options)
        activeDialog = DialogUtils.createBuilder(activity).setAdapter(adapter) { _, position ->
            onMenuOptionSelected(adapter, position)
        }.create()
        activeDialog?.show()
    }

    internal fun getChatId(fragment: ChatFragment): String? = fragment.chatId

    internal fun getSalesIQChat(fragment: ChatFragment): Chat? = fragment.salesIQChat

    @JvmName("chatViewModelOf")
    internal fun getChatViewModel(): ChatViewModel = chatViewModel

    /** The chat's stored text as the message it sends; null without a chat. */
    internal fun buildStoredTextMessage(chat: Chat?, text: String?): ChatMessage? =
        buildMessage(chat, chat?.text ?: text)

    /** After the list shows the chat's messages: the read receipts go out. */
    internal fun finishChatSession() = readMessageInServerIfPossible()

    // The rows' taps and answers (ItemClickHandler, ItemListener).

    override fun onVideoReady(file: File) = openFile(file)

    override fun onCancelUpload(chatId: String, messageId: String) {
        ChatPrefs.uploadJobs.remove("${chatId}_$messageId")?.cancel()
        chatViewModel.updateMessageStatus(chatId, messageId, ChatMessage.MessageStatus.Failure)
    }

    override fun onRetryUpload(chatId: String, messageId: String) = restoreMessage(chatId, messageId)

    override fun openFile(view: ImageView, message: ChatMessage) = showMessageDetails(view, message)

    override fun openVideo(file: File) = openFile(file)

    override fun onItemClick(message: ChatMessage) = showMessageMenu(message)

    override fun onIconClick(message: ChatMessage) = openBotCardImage(message)

    override fun onCloseClick(message: ChatMessage) = chatViewModel.deleteMessage(message.chatId, message.id)

    override fun onMessageClick(message: ChatMessage) = showMessageMenu(message)

    override fun onItemClicked(message: ChatMessage) = openBotCardImage(message)

    override fun onActionClick() = showChatMenu()

    override fun onConfirmClicked() = sendCardMessage(getString(R.string.confirm_label))

    /** A row's answer (a suggestion, a field): the answer to the form's question while one waits, else the chat's message. */
    override fun onSendMessage(message: String, type: ChatMessage.MessageType?, value: String?, id: String?) =
        if (ChatSession.isFormPending()) sendFormAnswer(message, true, null) else handleMessageSend(message, type, value, id)

    override fun onDepartmentClicked(department: ChatAgent) = onDepartmentSelected(department)

    override fun onOptionClicked(option: String, first: Boolean) = sendCardMessage(option)

    override fun submit(conversationId: String, type: ChatMessage.MessageType, data: String, attachmentId: String?) =
        sendFormAnswer(data, true, null)
}
