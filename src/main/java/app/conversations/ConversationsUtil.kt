package app.conversations

import app.chat.data.ChatDataSource
import app.chat.data.MessageDataSource
import app.chat3.ChatSession
import app.coroutines.MainThreadScope
import app.state.Chat
import app.store.MessageStore
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.MobilistenInitProvider
import conversation.data.WaitingChatDetails
import conversations.api.ConversationApi
import conversations.data.ConversationsRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object ConversationsUtil {

    private val conversationRepository by lazy {
        ConversationsRepository.getOrCreate(MobilistenInitProvider.application()!!)
    }

    private val messagesRepository by lazy { MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application()!!) }

    private val messageDataSource by lazy { MessageDataSource(conversationRepository) }

    private val chatDataSource by lazy {
        ChatDataSource(conversationRepository)
    }

    private val conversationApi by lazy {
        ConversationApi(messagesRepository)
    }

    @JvmStatic
    fun clearChats(){
        chatDataSource.clearChats()
    }

    var waitingChatDetails: WaitingChatDetails? = null
    var previousWaitingChatDetails: WaitingChatDetails? = null
    @JvmStatic
    fun updateWaitingChatDetails(waitingChatDetails: WaitingChatDetails) {
        // The previous details are set only when details already existed, and they take the value
        // being replaced.
        this.waitingChatDetails?.run {
            previousWaitingChatDetails = this
        }
        this.waitingChatDetails = waitingChatDetails
    }

    /** The waiting chat's details, under the name the chat screen asks for them by. */
    @JvmName("currentWaitingChatDetails")
    fun getWaitingChatDetails(): WaitingChatDetails? = waitingChatDetails

    @JvmName("replacePreviousWaitingChatDetails")
    fun setPreviousWaitingChatDetails(details: WaitingChatDetails?) {
        previousWaitingChatDetails = details
    }

    /** The bot that answers a waiting chat: its id and name. */
    class ChatAgent(val id: String?, val name: String?)

    /** The bot of the waiting chat; null when no bot waits. */
    fun getChatAgent(): ChatAgent? = waitingChatDetails?.botId?.let { ChatAgent(it, waitingChatDetails?.botName) }

    fun getPreviousChatAgent(): ChatAgent? = previousWaitingChatDetails?.botId?.let { ChatAgent(it, previousWaitingChatDetails?.botName) }

    /** The list of the conversations on screen, told when they change (ChatSession.refreshConversations). */
    private var listener: Runnable? = null

    @JvmStatic
    fun setListener(listener: Runnable?) {
        this.listener = listener
    }

    @JvmStatic
    fun getListener(): Runnable? = listener

    private fun getScope() = MainThreadScope.scope()

    @JvmStatic
    fun getLastMessageMappedConversations(chats: List<Chat>): List<Chat> {
        // This blocks the calling thread until the last messages arrive, so it must not be called
        // from the main thread.
        return runBlocking {
            val result = conversationApi.getLastMessages()
            val messages = result.data
            chats.map { conversation ->

                messages?.find { conversation.id == it.chatId }?.let { conversation.setLastMessage(it) };

                conversation
            }
        }
    }

    @JvmStatic
    fun join(chatId: String, conversationId: String) {
        // The join is started on the main-thread scope and returns at once, without waiting for it
        // to finish.
        getScope().launch {
            messageDataSource.join(chatId, conversationId)
        }
    }

    // Takes the part before the first "_" and strips a trailing "b"
    @JvmStatic
    fun extractChatId(postCid: String?) = postCid?.run { split("_").firstOrNull()?.removeSuffix("b") }

    // The chat rows (app/chat/view)

    /** The chat the chat screen shows now (MessageStore.activeChatId); null while none is open. */
    fun getActiveChat(): Chat? = ChatSession.getChat(MessageStore.activeChatId)
}
