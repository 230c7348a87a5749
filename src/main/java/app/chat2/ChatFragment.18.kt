package app.chat2

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.alert.AlertDialogUtils
import app.callbacks.ChatActionListener
import app.callbacks.ChatCallback
import app.callbacks.ChatMenuHandler
import app.callbacks.ConsentListener
import app.callbacks.ItemClickHandler
import app.callbacks.ItemListener
import app.chat.Message2
import app.chat3.ChatBinding
import app.chat3.ChatSession
import app.chatholder.ChatItemViewHolder
import app.chatholder.ChatViewHolder
import app.dialog.ArticlesBaseFragment
import app.dialog.ChatInfoFragment
import app.form.MessageSender
import app.livechat.IdRes
import app.livechat.SalesIQ
import app.livechat.StringIds
import app.state.Chat
import app.ui.UiUtils
import app.util.StringUtils.isPresent
import com.zoho.livechat.android.operation.SalesIQApplicationManager
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher, ItemClickHandler, ChatMenuHandler, View.OnTouchListener, ItemListener, ChatCallback, ChatActionListener, ConsentListener {
    private var chatBinding: ChatBinding? = null
    private var isAttached: Boolean = false
    private var chatId2: String? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope
    private var isViewCreated: Boolean = false
    private lateinit var chatViewHolder: ChatViewHolder
    private var salesIQChat: Chat? = null
    private var chatItemViewHolder: ChatItemViewHolder? = null
    private var isKeyboardOpen: Boolean = false
    private var scrollListener: ScrollListener? = null

    override fun showChatFragment() {
        val chatFragment = ChatInfoFragment()
        val bundle = Bundle()
        val chat = salesIQChat
        bundle.putString("chid", chat?.chid)
        chatFragment.arguments = bundle
        if (activity != null) {
            val f = activity?.supportFragmentManager?.beginTransaction()?.replace(IdRes.fragmentContainer, chatFragment, ChatInfoFragment::class.java.name)?.addToBackStack(ChatInfoFragment::class.java.name)
            f?.commit()
        }
    }

    override fun onResume() {
        super.onResume()
        doOnResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any exception from initChat closes the chat via the back-press path instead of leaving a
        // half-initialised screen.
        if(runCatching { initChat() }.isFailure) {
            onBackPressed()
        }
    }

    override fun onBackPressed(): Boolean {
        try {
            ChatSession.ensureStarted()
            ChatSession.logEvent("CHATVIEW_CLOSE", salesIQChat)
            // Status 4 is excluded from the cleanup below; any other status with a present chat
            // gets its question deleted (when no session is running) and the unread count reset.
            if (isPresent(salesIQChat) && salesIQChat?.status != 4) {
                if (!ChatSession.isRunning())
                    mainThreadCoroutineScope.launch(Dispatchers.IO) {
                        // Runs on the IO dispatcher; salesIQChat is read again inside the
                        // coroutine, so it must still be non-null when this runs.
                        chatViewModel.deleteQuestion(salesIQChat!!.chid, 0)
                    }
                ChatSession.setUnreadCount(SalesIQ.PushSettings.unreadCount)
            }
            // Nested so a failure in setChatOpen is logged without skipping the resetChatManager
            // post below.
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
            // Posted to the application manager's handler rather than run inline, so the reset
            // happens after this call returns.
            manager?.handler?.post { resetChatManager() }
        }
        // Returns false on every path.
        return false
    }

    fun showInputDialog() {
        val dialog = activity?.let { AlertDialogUtils.createDialogBuilder(it) }
        val linearLayout = LinearLayout(activity)
        linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val input = EditText(activity)
        input.typeface = UiUtils.typeface
        val params: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(UiUtils.dpToPx(16f), UiUtils.dpToPx(16f), UiUtils.dpToPx(16f), 0)
        input.layoutParams = params
        if (isPresent(SalesIQ.VisitorInfo.email)) {
            input.setInputText(SalesIQ.VisitorInfo.email)
        }
        linearLayout.addView(input)
        dialog?.setView(linearLayout)
        dialog?.setTitle(StringIds.inputDialogTitle)
        dialog?.setPositiveButton(StringIds.inputDialogPositive) { di, _ -> showEmailTranscriptDialog(input, di) }
        dialog?.setOnDismissListener { _ -> }
        val builtDialog = dialog?.create()
        builtDialog?.setOnShowListener { _ -> applyPositiveButtonColor(builtDialog) }
        builtDialog?.show()

        // Open the keyboard
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly; toggle closes it if
        // it is already showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    override fun onMessageFailed(chatId: String, messageId: String) {
        chatViewModel.updateMessageStatus(chatId, messageId, Message2.MessageStatus.Failure)
        chatViewModel.updateMessageSeen(chatId, messageId, null)
    }

    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            refreshMessages()
        }
    }

    private inner class InitHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (salesIQChat == null) {
                // Until the chat exists this keeps polling every 3 seconds; nothing here stops the
                // loop, so it runs until the handler's messages are removed.
                sendEmptyMessageDelayed(0, 3000)
            } else {
                val input = chatViewHolder.inputView.text.toString()
                // The draft is compared after trimming (chars up to space) and ignoring case, so
                // changes in case or surrounding whitespace alone never trigger a send.
                val message = input.trim { it <= ' ' }
                if (!draftMessage.equals(message, ignoreCase = true)) {
                    MessageSender(salesIQChat?.departmentId, message, ChatSession.getSessionKey(), salesIQChat?.chid).send()
                    setDraftText(message)
                }
                // Reschedules itself every 3 seconds whether or not the draft changed, so the
                // draft is checked for as long as the handler has messages queued.
                sendEmptyMessageDelayed(0, 3000)
            }
        }
    }

    private inner class TimerHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (pendingCount <= mode) {
                if (sending) {
                    val timeZone = "UTC"
                    val tz = TimeZone.getTimeZone(timeZone)
                    val df: DateFormat = SimpleDateFormat("m:ss.SS", Locale.getDefault())
                    df.timeZone = tz
                    // Elapsed time since lastMessageTime is formatted as a date in UTC so the
                    // epoch offset is zero; 75,320 ms elapsed shows as "1:15.32". Minutes wrap
                    // after 59 because "m" is minute-of-hour.
                    val time = df.format(Date(System.currentTimeMillis() - lastMessageTime))
                    val vh = chatViewHolder
                    vh.timerView.text = time
                    setRecordingSeconds(pendingCount + 1)
                    // Ticks every 100 ms while sending and pendingCount is at most mode.
                    listener?.sendEmptyMessageDelayed(0, 100)
                }
            }
            // Once the count reaches mode, a synthetic ACTION_UP is sent to the chat view so the
            // same touch handling that ends a manual press also ends this one.
            if (pendingCount >= mode) {
                try {
                    // MotionEvent.obtain returns a pooled event that is not recycled here.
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
            totalCount = layoutManager2?.itemCount ?: 0
            visibleCount = layoutManager2?.childCount ?: 0
            firstVisible = layoutManager2?.findFirstVisibleItemPosition() ?: 0
            val messages = chatViewModel.messagesState.value
            // Messages are sorted by serverTime here so the newest is found regardless of list
            // order.
            val lastMessage = messages?.sortedBy { it.serverTime }?.lastOrNull()

            // Loads more only when the first visible item is the last adapter position, the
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
                // Set after requesting the update, so auto refresh is enabled only after a load
                // was triggered from scrolling.
                autoRefreshEnabled = true
            }
        }
    }

    companion object
}
