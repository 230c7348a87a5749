package app.chat2

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.alerts.AlertDialogs
import app.chat.Message2
import app.chat3.ChatPrefs
import app.chat3.ChatSession
import app.chat3.ColorUtils
import app.chat3.DepartmentUtils
import app.chat3.TypefaceSpan
import app.config.AppPreferences
import app.config.TimeUtils
import app.dialog.ArticlesBaseFragment
import app.holders.BottomViewHolder
import app.listeners.ChatActionListener
import app.listeners.ChatCallback
import app.listeners.DepartmentListener
import app.listeners.ItemClickHandler
import app.listeners.ItemListener
import app.listeners.MessageListener
import app.livechat.AttrIds
import app.livechat.DrawableRes
import app.livechat.IdRes
import app.livechat.LayoutRes
import app.livechat.StringIds
import app.state.Chat
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class ChatFragment : ArticlesBaseFragment(), View.OnClickListener,
        TextWatcher, ItemClickHandler, MessageListener,
        View.OnTouchListener, ItemListener, ChatCallback,
        DepartmentListener, ChatActionListener {

    private var chatId2: String? = null
    private var chatAdapter: ChatAdapter? = null
    private var salesIQChat: Chat? = null
    private var bottomViewHolder: BottomViewHolder? = null
    private var pendingTime: Long? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope

    /**
     * Any message posted to this handler refreshes the view state on the main thread, whatever the
     * message contains.
     */
    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            updateViewState()
        }
    }

    private fun shareConfirmation(
        filepath: String,
        title: String?,
        stream: InputStream,
        filesize: Long
    ) {
        // Everything below runs inside one try block, so any failure while building the preview
        // overlay is logged and swallowed, and no overlay is shown.
        mainThreadCoroutineScope.launch {
            try {
                val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(LayoutRes.share_preview, null)
                val preview = view.findViewById<ZoomableImageView>(IdRes.share_preview_image)
                val close = view.findViewById<ImageView>(IdRes.share_preview_close)
                val send = view.findViewById<FrameLayout>(IdRes.share_preview_send)
                send.background = ColorUtils.createBackground(1, ColorUtils.getAttrColor(send.context, AttrIds.share_send_background))
                val sendimg = view.findViewById<ImageView>(IdRes.share_preview_send_icon)
                sendimg.setImageDrawable(ChatSession.getTintedDrawable(send.context, DrawableRes.ic_send, -1))
                val sharingTitle = view.findViewById<TextView>(IdRes.share_preview_title)
                val typefaceSpan4 = TypefaceSpan(AppPreferences.getTypeface())
                var spannableString4 =
                    SpannableString(sharingTitle.context.getString(StringIds.share_preview_title))
                spannableString4.setSpan(
                    typefaceSpan4,
                    0,
                    spannableString4.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sharingTitle.setText(spannableString4)
                val file = Ref.ObjectRef<File>()
                // The time is captured when the preview opens, not when Send is tapped, and it is
                // passed to the upload as the message time.
                val messageTime = TimeUtils.getCurrentTime()
                // Titles that pass this check show a decoded preview of the stream; all other
                // titles get the generic file icon.
                if (title != null && ab.g_2.H(title, "image", false)) {
                    val typefaceSpan5 = TypefaceSpan(AppPreferences.getTypeface())
                    var spannableString5 =
                        SpannableString(sharingTitle.context.getString(StringIds.share_image_title))
                    spannableString5.setSpan(
                        typefaceSpan5,
                        0,
                        spannableString5.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sharingTitle.setText(spannableString5)
                    val drawable = Ref.ObjectRef<Drawable?>()
                    // The preview image is decoded off the main thread
                    withContext(Dispatchers.IO) {
                        drawable.element = Drawable.createFromStream(stream, filepath)
                    }.apply {
                        // A stream that cannot be decoded leaves the preview empty instead of
                        // failing.
                        drawable.element?.let { res -> preview.setImageDrawable(res) }
                    }
                } else {
                    val typefaceSpan5 = TypefaceSpan(AppPreferences.getTypeface())
                    var spannableString5 =
                        SpannableString(sharingTitle.context.getString(StringIds.share_file_title))
                    spannableString5.setSpan(
                        typefaceSpan5,
                        0,
                        spannableString5.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sharingTitle.setText(spannableString5)
                    preview.setImageDrawable(
                        AppCompatResources.getDrawable(
                            preview.context,
                            DrawableRes.ic_file
                        )
                    )
                }
                val layoutParam = WindowManager.LayoutParams()
                layoutParam.height = AppPreferences.getScreenHeight()
                layoutParam.width = AppPreferences.getScreenWidth()
                layoutParam.type = WindowManager.LayoutParams.TYPE_APPLICATION
                // The overlay neither takes focus nor blocks touches outside its bounds, so the
                // window underneath keeps receiving input.
                layoutParam.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                val windowManager =
                    activity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                // The overlay is added straight to the window manager instead of being shown as a
                // dialog, so each button must remove it explicitly.
                windowManager?.addView(view, layoutParam)
                close?.setOnClickListener {
                    windowManager?.removeViewImmediate(view)
                }
                send?.setOnClickListener {
                    // The overlay is removed before the upload starts. Upload errors are logged
                    // and do not reopen the preview.
                    windowManager?.removeViewImmediate(view)
                    try {
                        // file.element is never assigned in this method, so the upload always
                        // receives a null file along with the stream.
                        uploadFile(stream, file.element, title, filesize, filepath, messageTime)
                    } catch (th2: Throwable) {
                        ChatSession.logException(th2)
                    }
                }

            } catch (th: Throwable) {

                ChatSession.logException(th)
            }
        }
    }


    private fun sendMessageWithConsent(
        chat: Chat?,
        text: String,
        id: Int,
        isQueued: Boolean,
        respondedMessage: Message2.RespondedMessage?
    ) {

        val gdprPrefs = AppPreferences.getPreferences()
        // The stored consent flag defaults to false, so a visitor who has never answered is
        // treated as not having consented.
        val hasConsent = gdprPrefs?.getBoolean("chat_gdpr_consent", false)
        val message = Ref.ObjectRef<Message2>()
        val messageTime = TimeUtils.getCurrentTime()
        // Nothing happens when salesIQChat is null: no message is built and no dialog is shown.
        salesIQChat?.let {
            message.element = Message2.factory.create(
                it.convID,
                it.roomId,
                it.chid,
                Message2.MessageType.Question,
                Message2.MessageStatus.Sending,
                messageTime,
                ChatSession.getString(messageTime),
                text,
                messageTime,
                messageTime,
                ChatSession.getVisitorName(),
                ChatSession.getVisitorId(),
                respondedMessage
            )
            // The consent dialog is shown only when id is 1 and the stored consent flag reads
            // false. If the preferences object is null, hasConsent is null and the message is
            // inserted directly without asking.
            if (1 == id && hasConsent == false) {
                val alertBuilder = activity?.let { AlertDialogs.newBuilder(it) }
                val lf = activity?.getLayoutInflater()
                val cv = lf?.inflate(LayoutRes.gdpr_consent, null)
                alertBuilder?.s(cv)
                alertBuilder?.r(getString(StringIds.gdpr_title))
                val tv = cv?.findViewById<TextView>(IdRes.gdpr_consent_text)

                tv?.typeface = AppPreferences.getTypeface()
                tv?.movementMethod = LinkMovementMethod.getInstance()

                var title = ChatSession.getConsentMessage()
                if (title == null || title.isEmpty()) {
                    title = getString(StringIds.gdpr_message)
                }
                val learnmore = getString(StringIds.livechat_gdpr_learnmore)
                val policyUrl = ChatSession.getPolicyUrl()
                if (TextUtils.isEmpty(policyUrl)) {
                    tv?.setText(title)
                } else {
                    // This branch is taken only when a policy URL is present; otherwise the
                    // consent text is shown plain, with no link.
                    val ss = SpannableString("$title $learnmore")
                    // The link and colour spans start one past the title so they cover only the
                    // learn-more text after the joining space. For example, a 10-character title
                    // puts the spans on offsets 11 through the end.
                    val clickableSpan = LearnMoreSpan(policyUrl, this)
                    ss.setSpan(
                        clickableSpan,
                        title?.length!! + 1,
                        ss.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ss.setSpan(
                        ForegroundColorSpan(ColorUtils.getThemeColor(activity)),
                        title.length + 1,
                        ss.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    tv?.text = ss
                }
                var buttonTitle = ChatSession.getConsentAcceptText()
                var buttonContent = ChatSession.getConsentDeclineText()
                if (buttonTitle == null || buttonTitle.isEmpty()) {
                    buttonTitle = activity?.getString(StringIds.gdpr_accept)
                }
                if (buttonContent == null || buttonContent.isEmpty()) {
                    buttonContent = activity?.getString(StringIds.gdpr_decline)
                }
                // Accepting consent saves the flag first and then stores the pending message.
                // Queued chats, or chats with no positive waiting time, go straight to
                // confirmThenSend; others open the chat session by its chid.
                alertBuilder?.p(buttonTitle) { dialogInterface, i ->
                    saveGdprConsent()
                    getChatViewModel().saveMessage(message.element)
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
                alertBuilder?.l { dialog ->
                    this.onEditDialogShow(
                        text,
                        dialog
                    )
                }
                alertBuilder?.k(buttonContent) { dialog: DialogInterface, which: Int ->
                    onEditDialogConfirm(text, dialog, which)
                }
                val emailDialog = alertBuilder?.a()
                emailDialog?.setOnShowListener { dialog ->
                    tintDialogButtons2(emailDialog, dialog)
                }
                emailDialog?.show()
            } else {
                // This is the no-dialog path. The message is inserted and the queue status
                // refreshed before sending, which is the reverse of the accept path, where the
                // status is refreshed last.
                getChatViewModel().insertMessage(message.element)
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

    private fun sendMessage2(text: String) {
        var message: Message2? = null
        if (ChatSession.isChatStarted()) {
            if (ChatSession.isFormPending() || ChatSession.isFormRequired()) {
                showFormAlert()
            } else {
                // This repeats the outer isChatStarted check, so a change between the two calls
                // leaves message null and nothing is inserted.
                if (ChatSession.isChatStarted()) {
                    message = MessageBuilder.buildMessage(
                        salesIQChat, text, TimeUtils.getCurrentTime(), ChatSession.getVisitorName(),
                        ChatSession.getVisitorId(), null,
                        Message2.MessageType.Question, Message2.MessageStatus.Sent
                    )
                    // When a department choice is still pending, the first department returned is
                    // assigned and the pending flag is cleared. The stored question message is
                    // then sent, and the local copy is marked Sending instead of Sent.
                    if (ChatPrefs.isDepartmentPending()) {
                        ChatPrefs.setDepartmentPending(false)
                        // This indexes the first element directly, so an empty department list
                        // throws here.
                        val department = DepartmentUtils.getDepartments(true, null)[0]
                        salesIQChat?.setDepartmentId(department.getId())
                        salesIQChat?.setDepartmentName(department.getName())
                        salesIQChat?.setQuestion(text)
                        salesIQChat?.setStatus(5)
                        ChatProvider.updateChat(salesIQChat)
                        val chatId = salesIQChat?.chid
                        val question = chatId?.let {
                            getChatViewModel().getQuestionMessage(it)
                        }
                        confirmThenSend(salesIQChat, question, false)
                        message = message?.copy(status = Message2.MessageStatus.Sending)
                    } else {
                        // Without a pending department, the attender is cleared and the chat
                        // status set to 5 before the chat message is sent.
                        salesIQChat?.setAttenderId("")
                        salesIQChat?.setStatus(5)
                        salesIQChat?.setQuestion(text)
                        ChatProvider.updateChat(salesIQChat)

                        sendChatMessage(true)
                    }
                }

                // The built message is inserted locally in both branches; it stays null only when
                // the chat has not started.
                message?.run {
                    getChatViewModel().insertMessage(this)
                }
            }
        } else {
            // When no chat has started yet, the text is handed to startChat as the opening
            // message.
            startChat(null, text, null)
        }
    }

    fun uploadFile(stream: InputStream?, file: File?, title: String?, filesize: Long, filepath: String?, messageTime: Long?, isRetry: Boolean = false) {

        // The upload task is created on the IO dispatcher, so its construction stays off the main
        // thread.
        mainThreadCoroutineScope.launch (Dispatchers.IO){
            UploadFileTask(file, messageTime, stream, filepath, filesize, title,
                this@ChatFragment, isRetry)
        }
    }

    companion object
}
