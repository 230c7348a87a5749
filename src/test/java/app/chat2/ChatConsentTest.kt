/*
 * Robolectric tests of the consent the chat screen asks before a visitor's question reaches the
 * server. setUp turns consent on for the stub app and points its privacy link at the stub server;
 * tearDown resets consent, the link and the initiation type and closes the screen, so no test
 * leaks settings into the next. Two tests answer the dialog shown on send: accepting creates the
 * conversation and the learn-more link opens the policy, while declining sends nothing and keeps
 * the typed text. Two more use start-time consent, asked after a department pick.
 */
package app.chat2

import android.content.Intent
import android.text.Spanned
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.chat2.ChatScreen.Companion.dialog
import app.chat2.ChatScreen.Companion.open
import app.livechat.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.AppEndpoints
import stub.StubServer
import support.Sdk
import support.Stub

/** The consent asked before a chat (or when it starts) when the app's settings ask for it. */
@RunWith(RobolectricTestRunner::class)
class ChatConsentTest {
    private lateinit var server: StubServer
    private lateinit var app: AppEndpoints.App

    @Before
    fun setUp() {
        val stub = Stub.server()
        // Reuses the app the shared stub server already has for this key, and registers it
        // otherwise.
        app = stub.app.app(Sdk.APP_KEY) ?: stub.app.addApp(Sdk.APP_KEY, Sdk.ACCESS_KEY, Sdk.SCREEN_NAME)
        app.consentRequired = true
        app.privacyUrl = stub.baseUrl() + "/privacy"
    }

    @After
    fun tearDown() {
        app.consentRequired = false
        app.privacyUrl = null
        app.initiationType = 0
        ChatScreen.finish()
    }

    @Test
    fun acceptedConsentStartsTheChatAndLearnMoreOpensThePolicy() {
        server = ChatScreen.start()
        val screen = open("temp_chid")
        screen.send("Can I return shoes?")
        val consent = dialog()
        val text = consent.findViewById<TextView>(R.id.consent_text)!!
        // single() fails the test unless the consent text holds exactly one learn-more span;
        // clicking it must start a VIEW intent for the privacy URL.
        val learnMore = (text.text as Spanned).getSpans(0, text.text.length, LearnMoreSpan::class.java).single()
        learnMore.onClick(text)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(app.privacyUrl, opened.dataString)

        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Acceptance is proven on the server side: the wait ends once a conversation with this
        // question exists there.
        Sdk.await { server.messages.conversations().any { it.question == "Can I return shoes?" } }
    }

    @Test
    fun declinedConsentSendsNothingAndKeepsTheText() {
        server = ChatScreen.start()
        val screen = open("temp_chid")
        // Counts conversation-creating POSTs before sending, so the later equality shows the
        // decline added none, whatever earlier tests sent.
        val before = server.requests.count { it == "POST /visitor/v2/${Sdk.SCREEN_NAME}/conversations" }

        screen.send("Keep this to myself")
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // An always-true condition, used as a pause that lets pending work run before the negative
        // checks.
        Sdk.await { true }

        assertEquals("Keep this to myself", screen.input)
        assertEquals(before, server.requests.count { it == "POST /visitor/v2/${Sdk.SCREEN_NAME}/conversations" })
        assertTrue(server.messages.conversations().none { it.question == "Keep this to myself" })
    }

    /** The app asks consent when a chat starts (initiation type 1): after the department is picked, once. */
    private fun startInTwoDepartments(question: String): ChatScreen {
        // Send-time consent is turned off so that only the start-time consent of initiation type 1
        // is asked.
        app.consentRequired = false
        app.initiationType = 1
        server = ChatScreen.start("Sales", "Support")
        val screen = open("temp_chid")
        screen.send(question)
        // Position 1 is the second department listed, Support.
        pickDepartment(1)
        return screen
    }

    private fun pickDepartment(position: Int) =
        (ChatScreen.find(dialog().window!!.decorView) { it is ListView } as ListView).performItemClick(null, position, position.toLong())

    @Test
    fun consentAtTheStartIsAskedOnceAndTheChatGoesToThePickedDepartment() {
        val screen = startInTwoDepartments("Do you deliver on Sundays?")
        val consent = dialog()
        assertTrue(consent.findViewById<TextView>(R.id.gdpr_consent_text)!!.isShown)
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Sdk.await { server.messages.conversations().any { it.question == "Do you deliver on Sundays?" } }
        // The pick at position 1 lands on the server as department d2, and the input is cleared
        // once the question is sent.
        assertEquals("d2", server.messages.conversations().last { it.question == "Do you deliver on Sundays?" }.departmentId)
        assertEquals("", screen.input)

        // A second question from the same screen goes straight to the department list: dialog()
        // must be the list here, so consent is not asked again.
        open("temp_chid").send("And on holidays?")
        pickDepartment(0)
        Sdk.await { server.messages.conversations().any { it.question == "And on holidays?" } }
    }

    @Test
    fun consentDeclinedAtTheStartSendsNothingAndKeepsTheText() {
        // Counted before startInTwoDepartments, which starts the server and sends at once; it
        // reads Stub.server() because server is not yet assigned.
        val before = Stub.server().requests.count { it == "POST /visitor/v2/${Sdk.SCREEN_NAME}/conversations" }
        val screen = startInTwoDepartments("Only a question")
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Sdk.await { true }

        assertEquals("Only a question", screen.input)
        assertEquals(before, server.requests.count { it == "POST /visitor/v2/${Sdk.SCREEN_NAME}/conversations" })
    }
}
