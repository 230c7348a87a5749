package app.chat2

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialog.ArticlesBaseFragment
import com.zoho.livechat.android.ViewBotCardImageActivity
import com.zoho.livechat.android.provider.ChatProvider
import common.StreamUtils
import config.AppPreferences
import config.TimeUtils
import dialogs.DialogUtils
import holders.AttachmentViewHolder
import holders.BottomViewHolder
import holders.ChatViewHolder
import images.FileUrlResolver
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Hashtable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ActionListener
import listeners.ChatCallback
import listeners.ChatSessionListener
import listeners.ItemClickHandler
import listeners.ItemListener
import listeners.ViewActionListener
import app.chat.Message2
import app.state.Chat
import requests.ChatEndRequest
import requests.QuestionAnswerRequest
import app.livechat.R
import app.pex.MessageSender
import app.chat3.ChatPrefs
import app.chat3.ColorUtils
import utils.Settings
import app.chat3.TypefaceSpan

class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher, ItemClickHandler,
    ActionListener, View.OnTouchListener, ItemListener, ChatCallback, ViewActionListener, ChatSessionListener {

    private var chatId: String? = null
    private var chatId2: String? = null
    private var conversationId: String? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private var salesIQChat: Chat? = null
    private var actionBar: ActionBar? = null
    private var attachmentView: AttachmentViewHolder?=null

    private var bottomViewHolder: BottomViewHolder? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    private var coroutineJob: Job? = null
    lateinit var viewModel: ChatViewModel

    private var pendingTime: Long? = null

    private var autoRefreshEnabled: Boolean = false
    /**
     * Each message posted to this handler triggers a log refresh on the main looper.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            requestLogRefresh()
        }
    }
    override fun sendSkip() {
        // Without a network connection nothing is changed or sent; only a toast is shown.
        if(AppPreferences.isNetworkAvailable()) {
            if (StreamUtils.isNotNull(chatViewHolder.messageEditText))
                Settings.hideKeyboard(chatViewHolder.messageEditText)
            // Clearing the draft and bumping the modified time before persisting keeps a stale
            // draft from being restored into the input.
            salesIQChat?.draft = ""
            salesIQChat?.lastModifiedTime = TimeUtils.getServerTime().toLong()
            ChatProvider.updateChat(salesIQChat)
            chatViewHolder.messageEditText.setText("")
            val skipMsg = buildMessage(
                salesIQChat,
                "-",
                status = Message2.MessageStatus.Sent
            )
            // The skip message is added to the view model before sending, so it shows immediately
            // as Sent. The sender reuses its id so the callback can match the same entry.
            if (StreamUtils.isNotNull(skipMsg)) {
                viewModel.addMessage(skipMsg!!)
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
    override fun openBotCardImage(message: Message2) {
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
    override fun handleMessageAction(message: String, msgType: Message2.MessageType?, action: Any?, recipientId: String?) {
        // A responded-message wrapper is built only when at least one of type, action or recipient
        // is present; otherwise null is passed on.
        val hasOption: Boolean = StreamUtils.isNotNull(msgType) || StreamUtils.isNotNull(action) || StreamUtils.isNotNull(recipientId)
        var respondedMessage: Message2.RespondedMessage? = null
        if (hasOption) {
            respondedMessage = Message2.RespondedMessage(msgType, action, recipientId)
        }
        if (StreamUtils.isNotNull(salesIQChat)) {
            if (StreamUtils.isNotNull(chatViewHolder.messageEditText))
                Settings.hideKeyboard(chatViewHolder.messageEditText)
            // Status 2 sends the card reply directly. Status 6 goes through the GDPR consent
            // dialog when that is enabled, and otherwise sends plain text and refreshes the queue
            // state. Any other status does nothing.
            if (salesIQChat?.status == 2) {
                sendCardMessage(message, respondedMessage)
            } else if (salesIQChat?.status == 6) {
                if (Settings.isGdprConsentEnabled()) {
                    val consentDialog: AlertDialog.Builder? = activity?.let { DialogUtils.createBuilder(it) }
                    val activity = activity
                    val inflater = activity?.layoutInflater
                    val view = inflater?.inflate(R.layout.dialog_gdpr_consent, null)
                    consentDialog?.s(view)
                    consentDialog?.r(getString(R.string.gdpr_consent_title))
                    val consentTextView = view?.findViewById<TextView>(R.id.consent_text)
                    consentTextView?.setTypeface(AppPreferences.getRegularFont())
                    // LinkMovementMethod is needed for the ClickableSpan below to receive taps;
                    // without it the link text is inert.
                    consentTextView?.movementMethod = LinkMovementMethod.getInstance()
                    val consentText = getString(R.string.livechat_gdpr_chatconsent)
                    val learnMore = getString(R.string.livechat_gdpr_learnmore)
                    val learnMoreLink = Settings.getGdprLearnMoreUrl()
                    // With no learn-more URL the consent text is shown plain, so no span ever
                    // calls Uri.parse on an empty link.
                    if (TextUtils.isEmpty(learnMoreLink)) {
                        consentTextView?.text = consentText
                    }else {
                        val ss = SpannableString(consentText + " " + learnMore)
                        val span = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreLink)))
                            }
                        }
                        // The link span starts one past the consent text to skip the joining
                        // space. With a 10-character consent text and "Learn more", it covers
                        // indices 11 to 21.
                        ss.setSpan(span, consentText.length + 1, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        ss.setSpan(
                            ForegroundColorSpan(ColorUtils.getAccentColor(activity)),
                            consentText.length + 1,
                            ss.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        consentTextView?.text = ss
                    }
                    consentDialog?.l { dialog -> onConsentDeclined(message, dialog) }
                    consentDialog?.o(
                        R.string.gdpr_consent_agree
                    ) { dialog, which -> onConsentAgreed(message, dialog, which) }
                    consentDialog?.j(
                        R.string.gdpr_consent_decline
                    ) { dialog, which -> dismissDialog(dialog, which) }
                    val consentDialogDisplay = consentDialog?.a()
                    // Button colors are applied in the show listener because the dialog's buttons
                    // only exist once it is shown.
                    consentDialogDisplay?.setOnShowListener { dialog ->
                        applyDialogButtonColors2(
                            consentDialogDisplay,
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
    fun sendQuestionAnswer(chatId: String, message: String, questionId: String) {
        QuestionAnswerRequest(
            message,
            salesIQChat?.chatId,
            questionId,
            salesIQChat?.conversationId
        ) { updatedChatId, status -> handleChatUpdate(updatedChatId, status) }.send()
    }

    override fun requestLog() {
        try {
            // The chat status check and log read run off the main thread; only showing the dialog
            // switches back to Main.
            mainThreadCoroutineScope.launch(Dispatchers.b()) {
                if (StreamUtils.isNotNull(salesIQChat) && salesIQChat?.status == 2) {
                    val logs = ChatPrefs.getLogs()
                    // Main.immediate avoids a redispatch when the caller is already on the main
                    // thread.
                    withContext(Dispatchers.Main.immediate) {
                        showLogRequestDialog(logs)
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        updateLocale()
        if (activity != null) {
            actionBar = (activity as? AppCompatActivity)?.supportActionBar
        }
        if (actionBar != null) {
            if (StreamUtils.isNotNull(context)) {
                actionBar!!.q(
                    ColorDrawable(
                        ColorUtils.getAttrColor(
                            context,
                            R.attr.toolbar_background
                        )
                    )
                )
            }
            actionBar!!.t(true)
            actionBar!!.v(true)
            actionBar!!.s(true)
            actionBar!!.z(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result handling runs on the background dispatcher, so onActivityResultCoroutine must
        // itself switch to Main before touching views.
        mainThreadCoroutineScope.launch(Dispatchers.b()) {
            onActivityResultCoroutine(requestCode, resultCode, data)
        }
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun updateElapsedTime(elapsedMillis: Long) {
        // "00" pads each component to at least two digits, so 5 becomes "05".
        val formatter: NumberFormat = DecimalFormat("00")
        // Integer math on whole milliseconds; for 3,725,000 ms this gives hours 1, minutes 2,
        // seconds 5. The hour count wraps at 24, so a span of 25 hours yields 1.
        val hours = elapsedMillis / (1000 * 60 * 60) % 24
        val minutes = elapsedMillis / (1000 * 60) % 60
        val seconds = elapsedMillis / 1000 % 60
        var s: String = ""
        if (hours != 0L) {
            s = formatter.format(hours)
        }
        if (minutes != 0L) {
            if (hours != 0L) {
                s = "$s:"
            }
            s += formatter.format(minutes)
        }
        // Seconds are dropped whenever hours are non-zero, so 3,725,000 ms formats as "01:02",
        // while 125,000 ms formats as "02:05". Zero elapsed time leaves the string empty.
        if (seconds != 0L && hours == 0L) {
            if (minutes != 0L) {
                s = "$s:"
            }
            s += formatter.format(seconds)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first because it is rebuilt on every invalidation; without this,
        // items would be duplicated.
        menu.clear()
        try {
            // End Chat (item id 2) is offered only for an active chat that has a chat id and is
            // not in status 3, 4, 6 or 7. Status 4 instead may offer Feedback (item id 1) when the
            // attender, chat id and both feedback settings allow it.
            if (StreamUtils.isNotNull(salesIQChat)
                && salesIQChat?.status != 7
                && salesIQChat?.status != 6
                && salesIQChat?.status != 4
                && salesIQChat?.status != 3
                && StreamUtils.isNotNull(salesIQChat?.chatId)
            ) {
                val typeface  = AppPreferences.getRegularFont()
                val span = TypefaceSpan(typeface)
                val s = SpannableString(context?.getString(R.string.menu_end_chat))
                s.setSpan(span, 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                menu.add(Menu.NONE, 2, Menu.NONE, s)
            } else if (StreamUtils.isNotNull(salesIQChat) && salesIQChat?.status == 4) {
                val coversation = Settings.getString(salesIQChat?.attenderId)
                if (coversation.isNotEmpty() && !TextUtils.isEmpty(salesIQChat?.chatId) && Settings.isFeedbackEnabled() && Settings.isFeedbackMenuEnabled()) {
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
                actionBar?.q(
                    ColorDrawable(
                        ColorUtils.getAttrColor(
                            context,
                            R.attr.toolbar_background
                        )
                    )
                )
            }
            setTitle()
        } catch (e: Exception) {
            Settings.log(e)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun endChat() {
        ChatEndRequest(salesIQChat?.chatId, true).send()
    }
    private val chatBroadcastReceiver: BroadcastReceiver
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view model is scoped to the activity, so it outlives this view and is shared with
        // other fragments of the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
        // The scope is bound to the main dispatcher. Launches without a dispatcher argument run UI
        // work directly.
        mainThreadCoroutineScope = CoroutineScope(Dispatchers.Main)
        if (activity != null)
            (LocalBroadcastManager.getInstance(requireActivity())).registerReceiver(
                chatBroadcastReceiver, IntentFilter("receivelivechat")
            )
        awaitChatUpdateAndFetch()
        if (arguments != null) {
            chatId = arguments?.getString("chid", null)
            conversationId = arguments?.getString("convID", null)
            unreadCount = arguments?.getInt("unreadCount", 0)
            // The session fetch waits for the pending chat update, so it reads the chat state only
            // after that update has finished.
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
    companion object {
        /**
         * This lives in the companion object, so it is shared by every instance of the fragment
         * and survives the fragment being recreated.
         */
        private var unreadCount: Int? = null
    }
}
