/*
 * Calls VisitorConversationApi through the SDK's API client and checks the server-side
 * conversation records that the calls create. A started conversation is open, belongs to the
 * signed-in visitor and holds the question as its only message. A left message creates a
 * conversation with status "missed". An empty body, an unknown conversation id and an app key the
 * server does not know are each refused with their own status code.
 */
package chat.visitor.api

import app.context.AppContextProvider
import app.prefs.AppPreferences
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Visitor

@RunWith(RobolectricTestRunner::class)
class VisitorConversationApiTest {
    /**
     * A new service proxy is made on each access, after signIn has pointed the API base URL at the
     * stub server.
     */
    private val api get() = AppContextProvider.getApiClient().create(VisitorConversationApi::class.java)

    private fun body(json: String) = json.toRequestBody("application/json".toMediaType())

    @Test
    fun startedConversationExistsOnTheServer() = runBlocking {
        val server = Visitor.signIn()

        val started = api.startConversation(Visitor.SCREEN_NAME, body("{\"question\":\"Need help\"}")).body()!!.data!!

        // The id returned to the client is the same id the server uses to find the conversation.
        val conversation = server.messages.conversation(started.id)
        assertEquals("Need help", conversation.question)
        assertEquals("open", conversation.status)
        assertEquals(Visitor.VISITOR_ID, conversation.visitorId)
        assertEquals("Need help", conversation.messages.single().text)
    }

    @Test
    fun leftMessageAndRefusedCalls() = runBlocking {
        val server = Visitor.signIn()

        val left = api.leaveMessage(Visitor.SCREEN_NAME, body("{\"message\":\"Call me back\"}")).body()!!.data!!
        assertEquals("missed", server.messages.conversation(left.id).status)

        // A body without a question is refused with 400, while the same call with a question
        // succeeds.
        assertEquals(400, api.startConversation(Visitor.SCREEN_NAME, body("{}")).code())
        assertEquals(404, api.joinConversation(Visitor.SCREEN_NAME, "nope", body("{}")).code())
        // Overwriting the stored app key makes the next request carry a key the server has no app
        // for, so it answers 401.
        AppPreferences.getPreferences()!!.edit().putString("salesiq_appkey", "otherkey").commit()
        assertEquals(401, api.startConversation(Visitor.SCREEN_NAME, body("{\"question\":\"Hi\"}")).code())
    }
}
