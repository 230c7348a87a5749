/*
 * Robolectric tests of department choice. Before each test the stub server is started with two
 * departments, and after each one the screen is closed. One test checks that the picker lists both
 * and that picking the second tags the new conversation with d2. The other has an operator accept
 * the chat, waits for the chat's status 2 and has the bot offer a hand-off, then follows the
 * banner and the transfer dialog until the server records a transfer.
 */
package app.chat2

import android.view.View
import android.widget.ListView
import app.chat2.ChatScreen.Companion.dialog
import app.chat2.ChatScreen.Companion.open
import app.livechat.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import support.Sdk

/** The department of a new chat, picked when there are several, and the move to another one. */
@RunWith(RobolectricTestRunner::class)
class ChatDepartmentTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = ChatScreen.start("Sales", "Support")
    }

    @After
    fun tearDown() {
        ChatScreen.finish()
    }

    @Test
    fun newChatGoesToTheDepartmentThatIsPicked() {
        open("temp_chid", "Do you ship abroad?")
        val list = (ChatScreen.find(dialog().window!!.decorView) { it is ListView } as ListView)
        // One row for each department passed to ChatScreen.start.
        assertEquals(2, list.adapter.count)

        // Row 1 is the second department, which the server knows as d2.
        list.performItemClick(null, 1, 1)

        Sdk.await { server.messages.conversations().any { it.question == "Do you ship abroad?" } }
        assertEquals("d2", server.messages.conversations().last { it.question == "Do you ship abroad?" }.departmentId)
    }

    @Test
    fun botOffersTheMoveToAnotherDepartment() {
        val screen = open("temp_chid", "I need a person")
        (ChatScreen.find(dialog().window!!.decorView) { it is ListView } as ListView).performItemClick(null, 0, 0)
        Sdk.await { server.messages.conversations().any { it.question == "I need a person" } }
        val conversation = server.messages.conversations().last { it.question == "I need a person" }
        server.operator.accept(conversation.id, "Ann")
        // Waits for the local chat to reach status 2 after the accept, before the bot's message is
        // sent.
        Sdk.await { ChatScreen.chat(conversation.chatId)?.status == 2 }
        // The bot's text carries hand_off set to true, and the test then expects the hand-off
        // banner to show.
        server.operator.sendBotText(conversation.id, "Bot", "Shall I find someone?", mapOf("hand_off" to true))
        val banner = screen.activity.findViewById<View>(R.id.chat_handoff_banner)
        Sdk.await { banner.visibility == View.VISIBLE }

        banner.performClick()
        // The chat was placed with row 0 of the first picker, yet row 0 here transfers it to d2,
        // so this list does not begin with the chat's own department.
        dialog().listView.performItemClick(null, 0, 0)

        Sdk.await { server.chats.transfers[conversation.id] == "d2" }
    }
}
