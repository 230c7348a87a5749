package conversations.data

import android.app.Application
import app.context.AppContextProvider
import app.rest.RestResponse
import chat.visitor.api.VisitorConversationApi
import com.google.gson.JsonObject
import com.zoho.livechat.android.provider.Contracts
import com.zoho.livechat.android.provider.ChatProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import visitor.VisitorInfo

/** The visitor's conversations: the stored rows (SIQ_CONVERSATIONS) and the server's conversation calls. */
class ConversationsRepository private constructor(private val application: Application) {

    /**
     * Looked up on each use from the current API client rather than kept.
     */
    private val api: VisitorConversationApi get() = AppContextProvider.getApiClient().create(VisitorConversationApi::class.java)

    /** Deletes every stored conversation. */
    fun clearChats() {
        // A null selection deletes every row.
        ChatProvider.delete(application.contentResolver, Contracts.ConversationsContract.CONTENT_URI, null, null)
    }

    /** Joins the server's conversation as this chat; the server's reply, or null without a screen name. */
    suspend fun join(chatId: String, conversationId: String): Response<RestResponse<Unit>>? {
        // Without a screen name, no request is sent.
        val screenName = VisitorInfo.getInstance(application).getScreenName() ?: return null
        // The body is JSON: {"chat_id": chatId}.
        val body = JsonObject().apply { addProperty("chat_id", chatId) }.toString().toRequestBody("application/json".toMediaType())
        return api.joinConversation(screenName, conversationId, body)
    }

    companion object {
        /**
         * One repository per process; the application passed first is kept.
         */
        private var instance: ConversationsRepository? = null

        /**
         * Synchronized so that two threads cannot build two instances.
         */
        @JvmStatic
        @Synchronized
        fun getOrCreate(application: Application): ConversationsRepository =
            instance ?: ConversationsRepository(application).also { instance = it }
    }
}
