/*
 * Keeps the conversation list for a screen, with each chat paired to its last message.
 * getLastMessages starts an IO coroutine that collects a flow of last messages and posts all
 * session chats, merged with them, to the chats LiveData, cancelling any earlier collection first.
 * getLastMessagesMappedChatList instead blocks the caller for a single fetch and returns a merged,
 * filtered list. Both paths go through mergeConversations, which changes the Chat objects
 * themselves.
 */
package app.conversations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.Message
import app.chat3.ChatSession
import app.state.Chat
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.MobilistenInitProvider
import conversations.api.ConversationApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ConversationsViewModel:ViewModel() {


    private val messagesRepository by lazy { MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application()!!) }

    private val conversationApi by lazy {
        ConversationApi(messagesRepository)
    }

    private val _chats = MutableLiveData<List<Chat>>(emptyList())

    /**
     * Matches on chat id against the message's chatId; the first match is set as that chat's last
     * message, and chats with no match come back unchanged.
     */
    private val mergeConversations = fun(messages:List<Message>,chats:List<Chat>):List<Chat>{
        return  chats.map { conversation ->
            messages.find { conversation.id == it.chatId }?.let {
                conversation.setLastMessage(it) };
            conversation
        }
    }

    /**
     * The match is a case-insensitive substring test, so "ref" keeps a chat asking "Refund
     * status"; a null or empty question returns the list as given.
     */
    fun filterChatsByQuestion(chats: List<Chat>, question: String?): List<Chat> {
        return if (!question.isNullOrEmpty()) {
            chats.filter { it.question.contains(question, ignoreCase = true) }
        } else {
            chats
        }
    }




    private var lastMessagesJob: Job? = null

    val chats: LiveData<List<Chat>> = _chats


    fun getLastMessages() {
        // Cancelling first leaves a single collector, so two calls never post lists in turns.
        lastMessagesJob?.cancel()
        lastMessagesJob = viewModelScope.launch(Dispatchers.IO) {
            val result = conversationApi.getLastMessagesFlow()
            if (result.isSuccess) {
                // collectLatest drops a merge still running for an older emission once a newer one
                // arrives; postValue is used because this runs off the main thread.
                result.data.collectLatest { messages->
                    _chats.postValue(mergeConversations.invoke(messages,ChatSession.getAllChats()))
                }
            }
        }
    }
    fun getLastMessagesMappedChatList(chatFilter:String?): List<Chat> {
        return runBlocking {
            val result = conversationApi.getLastMessages()
            val messages = result.data
            // When the fetch returns no data, the result is an empty list, not the unmerged chats.
            messages?.run {
                mergeConversations.invoke(messages,ChatSession.getConversations(chatFilter))
            }?:listOf()
        }
    }

}
