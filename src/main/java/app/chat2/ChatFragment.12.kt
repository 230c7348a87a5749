package app.chat2

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.dialog.ArticlesBaseFragment
import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.ConversationsContract
import app.conversations.ConversationsUtil
import app.chat.Message2
import errors.ChatErrorCode
import extensions.isPresent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import listeners.ChatActionListener
import listeners.ChatCallback
import listeners.ChatEventListener
import listeners.ItemClickHandler
import listeners.ItemListener
import listeners.MessageEventListener
import app.livechat.R
import app.livechat.SalesIQ
import app.state.Chat
import time.TimeUtils
import app.chat3.ColorUtils
import utils.Settings
import viewholders.BottomViewHolder
import viewholders.ChatViewHolder

internal class ChatFragment : ArticlesBaseFragment(), View.OnClickListener, TextWatcher, ItemClickHandler,
    ChatEventListener, View.OnTouchListener,
    ItemListener, ChatCallback, MessageEventListener, ChatActionListener {

    private var salesIQChat: Chat? = null
    private lateinit var chatViewHolder: ChatViewHolder
    private lateinit var bottomViewHolder: BottomViewHolder

    private var chatAdapter: FormService? = null
    private var layoutManager: LinearLayoutManager? = null
    private val layoutId: Int

    companion object

    private fun restoreQuestionText(): String? {
        val questionText = if (arguments != null) arguments?.getString("question", null) else null
        val q = questionText ?: SalesIQ.VisitorInfo.visitorName
        if (q.isPresent()) chatViewHolder.msgEditText.setInputText(q)
        return q
    }

    private inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) = refreshMessages()
    }

    private var chatId: String? = null
    private lateinit var mainThreadCoroutineScope: CoroutineScope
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
        chatViewModel.setMessagesCallback {
            if (salesIQChat.isPresent()) updateMessages(it, false)
        }
    }
    private var autoRefreshEnabled: Boolean = false
    private var pendingTime: Long? = null
    private var isAttached: Boolean = false

    @SuppressLint("NotifyDataSetChanged")
    private fun updateMessages(chatsList: List<Message2>, isSubmitted: Boolean = true) {
        chatAdapter?.let { adapter ->
            if (adapter.chat == null || salesIQChat?.id != adapter.chat?.id) {
                if (salesIQChat.isPresent()) adapter.setChat(salesIQChat)
            }
            // Captured before the list changes: the saved layout state is restored afterwards only
            // when this is true, so an update does not jump the list while the user sits at
            // position 0 as reported by X1().
            val isLastItemVisible = (layoutManager.isPresent() && layoutManager?.X1() == 0)
            val updatedChatsList = chatsList.toMutableList<Message2?>()
            // States 1, 5 and 6 add no placeholders. Every other known state may add a null item
            // at the end and another at the start, and the adapter must accept null entries.
            if (salesIQChat?.state.isPresent() && !(salesIQChat?.state == 1 || salesIQChat?.state == 6 || salesIQChat?.state == 5)) {
                if (chatViewModel.syncState.value.isBot == false) {
                    val lastMessage = chatsList.sortedByDescending { it.serverTime }.firstOrNull()
                    // The trailing null is skipped when the newest message by serverTime has
                    // pendingTime equal to 1; if the list is empty, lastMessage is null and the
                    // null is still added.
                    if (!((lastMessage != null && lastMessage.pendingTime != null && lastMessage.pendingTime == 1L))) {
                        updatedChatsList.add(null)
                    }
                }
                // A null at index 0 is added whenever the view model reports that the chat cannot
                // be accepted, whether or not the session is with a bot.
                if (!chatViewModel.syncState.value.canAcceptChat) updatedChatsList.add(0, null)
            } else if (ConversationsUtil.getChatAgent()?.id.isPresent() || ConversationsUtil.getPreviousChatAgent()?.id.isPresent()) {
                val time = TimeUtils.now()
                val chatAgent = ConversationsUtil.getChatAgent()
                // A synthetic typing item with the id "temp_chid" goes to the front. Its sender
                // falls back to "bot" when no current agent exists, even if only a previous agent
                // matched.
                updatedChatsList.add(0, Message2(
                    null, null, "temp_chid", Message2.MessageType.Text, Message2.MessageStatus.Sending, time.toString(), time.toString(),
                    null, null, time, time, chatAgent?.id ?: "bot", chatAgent?.name, chatAgent?.name
                ).copy(sender = "bot", isBot = true, botTyping = true))
            }
            // Saved before submitMessages or addMessages replace the items, so the restore that
            // follows applies the position from before the update.
            val state = chatViewHolder.recyclerView.layoutManager?.onSaveInstanceState()
            if (isSubmitted) adapter.submitMessages(updatedChatsList)
            else {
                adapter.addMessages(updatedChatsList)
                // addMessages is followed by a full refresh because this path computes no item
                // diff. That is also why the method carries the NotifyDataSetChanged suppression.
                adapter.notifyDataSetChanged()
            }
            if (isLastItemVisible) chatViewHolder.recyclerView.layoutManager?.onRestoreInstanceState(state)
            // The empty view shows only for a chat other than "temp_chid" with zero items. In
            // every other case the progress bar stays visible.
            when ("temp_chid" != chatId && adapter.itemCount == 0) {
                true -> {
                    chatViewHolder.progressBar.visibility = View.GONE
                    chatViewHolder.emptyView.visibility = View.VISIBLE
                }
                else -> {
                    chatViewHolder.progressBar.visibility = View.VISIBLE
                    chatViewHolder.emptyView.visibility = View.GONE
                }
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

    private fun onEndChatDialogDismissed() {
        chatViewHolder.msgEditText.setInputText(salesIQChat?.question)
        // In state 6 the draft question is cleared and the chat is kept. In any other state the
        // input is disabled, the conversation row is deleted and the chat reference is dropped.
        if (salesIQChat?.state == 6) {
            salesIQChat?.question = ""
        } else {
            toggleChatInput(false)
            activity?.contentResolver?.let { contentResolver ->
                ChatProvider.delete(contentResolver, ConversationsContract.Conversations.CONTENT_URI, "CHATID=?", arrayOf(salesIQChat?.id))
            }
            // Cleared after the delete, because the delete reads salesIQChat?.id for its selection
            // argument.
            salesIQChat = null
        }
    }

    private fun confirmAndSendMessage(chat: Chat?, message: Message2?, isRetry: Boolean) {
        if (Settings.isConfirmationRequired()) {
            // The input is reset only inside the confirm callback, so a dismissed dialog keeps the
            // typed text.
            showConfirmationDialog(message?.content) { _, _ ->
                resetMessageInput()
                sendMessage(chat, message, isRetry)
            }
        } else {
            sendMessage(chat, message, isRetry)
        }
    }

    private fun handleChatError(chatId: String, errorCode: Int) {
        // Errors for any chat other than the one shown here are ignored.
        if (salesIQChat.isPresent() && salesIQChat?.id == chatId) {
            if (errorCode == ChatErrorCode.INVALID_CONVERSATION_ID.code) {
                // The row is marked ended before any UI work, so the stored state is updated even
                // if the activity is already gone.
                ChatProvider.updateRows(SalesIQ.applicationManager?.appContext?.contentResolver,
                    Settings.conversationUri(salesIQChat?.departmentId),
                    chatId,
                    isChatEnded = true, isChatRead = false)
            }
            activity?.runOnUiThread {
                var message = ""
                var buttonText = ""
                // Only INVALID_CONVERSATION_ID sets a message. For any other code both strings
                // stay empty and no dialog is shown.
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
                    // Confirming and dismissing the dialog both finish the activity, so the user
                    // cannot stay on a deleted conversation.
                    showDialog(message, buttonText, { _, _ ->
                        activity?.finish()
                    }, { _ ->
                        activity?.finish()
                    })
                }
            }
        }
    }
}
