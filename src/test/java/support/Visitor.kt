/*
 * Sets up a visitor for tests: signIn registers the app on the shared stub server and writes the
 * keys, ids, screen name and channel settings into the SDK's preferences. Later API and repository
 * calls read these values. storeChat inserts a minimal local conversation row through the content
 * resolver. startConversation creates a conversation through the real API interface and returns
 * the server's record of it.
 */
package support

import android.content.ContentResolver
import android.content.ContentValues
import app.prefs.AppPreferences
import com.zoho.livechat.android.provider.Contracts
import app.context.AppContextProvider
import chat.visitor.api.VisitorConversationApi
import com.google.gson.JsonObject
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import stub.MessageEndpoints
import stub.StubServer

/** A visitor of app "portal1" on the stand-in server, signed in through the SDK's preferences. */
object Visitor {
    const val SCREEN_NAME = "portal1"
    const val VISITOR_ID = "visitor1"

    /**
     * readReceipts is written into the android_channel JSON, which the read-receipt path reads.
     * Calling this again with false turns the feature off for later calls.
     */
    fun signIn(readReceipts: Boolean = true): StubServer {
        val server = Stub.server()
        server.app.addApp("appkey1", "accesskey1", SCREEN_NAME)
        // commit writes the preferences before returning, so a call made right after signIn sees
        // the new keys and ids.
        AppPreferences.getPreferences()!!.edit()
            .putString("salesiq_appkey", "appkey1").putString("salesiq_accesskey", "accesskey1")
            .putString("cvuid", VISITOR_ID).putString("screenname", SCREEN_NAME).putString("avuid", "device1")
            .putString("android_channel", "{\"read_receipts\": $readReceipts}").commit()
        return server
    }

    /**
     * The resolver comes from the init provider's context, the same application context the SDK
     * uses.
     */
    fun resolver(): ContentResolver = MobilistenInitProvider.getAppContext().contentResolver

    /** Stores a conversation row (SIQ_CONVERSATIONS) for the chat. */
    fun storeChat(chatId: String, question: String) {
        // Only CHATID and QUESTION are set; every other column keeps its table default.
        resolver().insert(Contracts.ConversationsContract.CONTENT_URI,
            ContentValues().apply { put("CHATID", chatId); put("QUESTION", question) })
    }

    /** Starts a conversation on the server through the data layer (VisitorConversationApi); ackKey is the device's key for it. */
    @JvmStatic
    @JvmOverloads
    fun startConversation(question: String, ackKey: String? = null): MessageEndpoints.Conversation = runBlocking {
        // acknowledgement_key is added only when an ackKey is given. @JvmOverloads lets Java
        // callers leave it out.
        val body = JsonObject().apply { addProperty("question", question); ackKey?.let { addProperty("acknowledgement_key", it) } }
        val api = AppContextProvider.getApiClient().create(VisitorConversationApi::class.java)
        // The !! calls throw if the server refuses the request or returns no data, which fails the
        // calling test.
        val started = api.startConversation(SCREEN_NAME, body.toString().toRequestBody("application/json".toMediaType())).body()!!.data!!
        // The returned id is looked up on the server, so callers can inspect the messages and
        // status stored there.
        Stub.server().messages.conversation(started.id)
    }
}
