/*
 * Checks chat features beyond plain messaging, each on a chat that was started or accepted through
 * ChatScreen against the StubServer. These are answering an operator's log request through a
 * dialog, marking shown answers read, opening a link from a message, the queue position and wait
 * text, and the operators' status on a new chat. setUp and tearDown add and remove the single
 * Sales department in the same way as the other chat screen tests.
 */
package app.chat2

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.chat2.ChatScreen.Companion.accepted
import app.chat2.ChatScreen.Companion.dialog
import app.chat2.ChatScreen.Companion.open
import app.chat2.ChatScreen.Companion.started
import app.livechat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.text.Spanned
import android.text.style.ClickableSpan
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import support.Sdk

/** The app's logs when the operator asks, read receipts, the queue's timer, the operators' presence. */
@RunWith(RobolectricTestRunner::class)
class ChatServicesTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = ChatScreen.start()
    }

    @After
    fun tearDown() = ChatScreen.finish()

    @Test
    fun logsAreSentWhenTheOperatorAsks() {
        val (_, conversation) = accepted(server, "It crashes")

        server.operator.requestLogs(conversation.id, "Ann")
        // The positive button is tapped only once a dialog shows; that tap sends the logs as an
        // attachment.
        Sdk.await { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        Sdk.await { conversation.messages.any { it.attachment != null } }
        val log = conversation.messages.single { it.attachment != null }
        // The attachment is a JSON object whose name ends with app_logs.txt, and the uploaded file
        // must not be empty.
        assertTrue(log.attachment.get("name").asString.endsWith("app_logs.txt"))
        assertTrue(String(log.fileData).isNotEmpty())
    }

    @Test
    fun operatorsMessagesAreReadWhenShown() {
        val (screen, conversation) = accepted(server, "Hi")

        val answer = server.operator.sendText(conversation.id, "Ann", "Hello there")
        Sdk.await { screen.shows("Hello there") }

        // The server-side answer is flagged read only after the row has been shown.
        Sdk.await { answer.read }
    }

    @Test
    fun linkInAMessageOpens() {
        val (screen, conversation) = accepted(server, "Where are the docs?")

        server.operator.sendText(conversation.id, "Ann", "See https://example.org/help")
        // The row is looked up on a freshly laid out list, and its link tapped in the same wait: the wait's last idle
        // may bind the row's views to another message.
        Sdk.await {
            screen.texts()
            val found = ChatScreen.textViewsOf(screen.list).firstOrNull { it.text.contains("https://example.org/help") && linkOf(it) != null }
            // onClick returns Unit, which is non-null and ends the wait; while no row has the link
            // yet, the block yields null and the wait goes on.
            found?.let { linkOf(it)!!.onClick(it) } != null
        }
        // Tapping the link starts an activity whose Intent data is the URL, and the Robolectric
        // application shadow records it.
        assertEquals("https://example.org/help", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun queuePositionAndWaitTimeShow() {
        val (screen, conversation) = started(server, "Busy day?")

        server.operator.moveQueuePosition(conversation.id, 3)

        val position = screen.activity.findViewById<TextView>(R.id.chat_queue_position)
        // The position shows zero-padded, so 3 appears as "03".
        Sdk.await { position.isShown && position.text.toString() == "03" }
        val waiting = screen.activity.findViewById<TextView>(R.id.chat_queue_status)
        Sdk.await { waiting.text.contains("minutes") }
    }

    @Test
    fun operatorsPresenceShowsOnANewChat() {
        // "temp_chid" opens a chat that has not been started yet.
        val screen = open("temp_chid")
        val status = screen.activity.findViewById<TextView>(R.id.chat_status_text)
        Sdk.await { status.visibility == View.VISIBLE }
        // The status is online because start added its department as available.
        assertTrue(status.text.toString() == screen.activity.getString(R.string.chat_status_online))
    }

    /**
     * This returns the first clickable span in the text, or null when the text carries no spans.
     */
    private fun linkOf(view: TextView): ClickableSpan? =
        (view.text as? Spanned)?.let { it.getSpans(0, it.length, ClickableSpan::class.java).firstOrNull() }
}
