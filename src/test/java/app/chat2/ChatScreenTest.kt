/*
 * Drives ChatActivity through the ChatScreen helpers against a StubServer and checks that the
 * server, the locally stored messages and the shown rows agree. Each test gets the server from
 * ChatScreen.start in setUp, which replaces the stub's departments with one available department,
 * "Sales" with id d1, and tearDown clears them again. Most tests begin with started or accepted,
 * then let the operator act on the server and poll with Sdk.await until the screen or repository
 * catches up. One test skips the screen and feeds ChatViewModel's collectors directly.
 */
package app.chat2

import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.chat.ChatMessageItem
import app.chat.Message
import app.chat.Message.MessageStatus
import app.chat.Message.MessageType
import app.livechat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.StubServer
import support.Sdk
import support.Stub
import support.Visitor
import app.chat2.ChatScreen.Companion.accepted
import app.chat2.ChatScreen.Companion.chat
import app.chat2.ChatScreen.Companion.messages
import app.chat2.ChatScreen.Companion.open
import app.chat2.ChatScreen.Companion.started

/** The chat screen opens, sends, and shows what the operator does, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = ChatScreen.start()
    }

    @After
    fun tearDown() = ChatScreen.finish()

    @Test
    fun newChatStartsWithItsQuestionInTheDepartment() {
        val (screen, conversation) = started(server, "Where is my order?")

        // The id comes from start: the single default department at index 0 is added as "d${0 +
        // 1}", which is d1.
        assertEquals("d1", conversation.departmentId)
        // single() needs exactly one stored message, the question itself, so a duplicated question
        // would not pass.
        Sdk.await { messages(conversation.chatId).single().status == MessageStatus.Sent }
        Sdk.await { screen.shows("Where is my order?") }
        // This counts over every conversation on the server, so a second start request for the
        // same question would make it 2.
        assertEquals(1, server.messages.conversations().count { it.question == "Where is my order?" })
    }

    @Test
    fun turningThePhoneKeepsTheChat() {
        val (screen, conversation) = accepted(server, "Where is my lamp?")
        Sdk.await { screen.shows("Ann joined the chat") }
        val activity = screen.activity

        // The "+land" qualifier together with configurationChange turns the phone while keeping
        // the same controller.
        RuntimeEnvironment.setQualifiers("+land")
        screen.controller.configurationChange()

        // The activity handles the change itself instead of being recreated, so screen.activity is
        // still the same instance.
        assertSame(activity, screen.activity)
        Sdk.await { screen.shows("Ann joined the chat") && screen.shows("Where is my lamp?") }
        screen.send("Any news?")
        Sdk.await { conversation.messages.any { it.text == "Any news?" } && screen.shows("Any news?") }
        // A message sent after turning the phone must go to the existing conversation, not start a
        // second one with the same question.
        assertEquals(listOf(conversation), server.messages.conversations().filter { it.question == "Where is my lamp?" })
    }

    @Test
    fun existingChatShowsItsMessagesAndOlderOnesOnScroll() {
        // The nanoTime suffix gives each run a key that no earlier conversation used.
        val conversation = Visitor.startConversation("Old question", "key-${System.nanoTime()}")
        conversation.departmentId = "d1"
        (1..100).forEach { server.messages.addOperatorMessage(conversation.id, "Ann", "Answer $it") }
        server.operator.accept(conversation.id, "Ann")
        Sdk.await { chat(conversation.chatId)?.isSynced == true }

        val screen = open(conversation.chatId)
        Sdk.await { screen.shows("Answer 100") }
        assertFalse(screen.shows("Old question"))
        // Scrolling to the last adapter position and laying the list out with texts() brings in
        // the older page; the waits below hold until the question is stored and has a position in
        // the adapter.
        screen.list.scrollToPosition(screen.list.adapter!!.itemCount - 1)
        screen.texts()
        Sdk.await { messages(conversation.chatId).any { it.message == "Old question" } }
        val question = messages(conversation.chatId).single { it.message == "Old question" }
        Sdk.await { screen.fragment.chatAdapter!!.positionOf(question.id) >= 0 }
        // The older page lands just above the rows the visitor scrolled to, and the list stays there.
        screen.list.scrollBy(0, -screen.list.height / 2)
        assertTrue(screen.shows("Old question"))
    }

    @Test
    fun typedMessageIsSentAndTheDraftIsKept() {
        val (screen, conversation) = accepted(server, "Hello")
        // Start requests are counted before sending, so the send can be checked not to start
        // another conversation.
        val starts = server.requests.count { it == "POST /visitor/v2/${Sdk.SCREEN_NAME}/conversations" }

        screen.send("My order is 42")
        Sdk.await { conversation.messages.any { it.text == "My order is 42" } }
        Sdk.await { messages(conversation.chatId).single { it.message == "My order is 42" }.status == MessageStatus.Sent }
        assertEquals("", screen.input)
        assertEquals(starts, server.requests.count { it == "POST /visitor/v2/${Sdk.SCREEN_NAME}/conversations" })
        // Rows stand in the order written, the newest at the bottom: the visitor's own (sent) ones by their time too.
        server.operator.sendText(conversation.id, "Ann", "Let me look")
        Sdk.await { screen.shows("Let me look") && screen.shows("My order is 42") }
        // Both texts are on screen after the wait above, so top returns real offsets here rather
        // than -1.
        assertTrue(screen.top("Hello") < screen.top("My order is 42"))
        assertTrue(screen.top("My order is 42") < screen.top("Let me look"))

        screen.type("Half a thought")
        // The draft must survive the activity being destroyed: a fresh screen for the same chat
        // shows it again in its input.
        screen.controller.pause().stop().destroy()
        assertEquals("Half a thought", open(conversation.chatId).input)
    }

    @Test
    fun loadedMessagesAndTransferProgressReachTheViewModelsState() {
        // The test uses its own store, without an activity; clearing it at the end clears the
        // model.
        val store = ViewModelStore()
        val model = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[ChatViewModel::class.java]
        val loaded = listOf(Message(null, "s1", "c1", MessageType.Text, MessageStatus.Sent, "m1", message = "Hi"))
        // The collectors are called directly as functions with the loaded list and the progress
        // items.
        model.LoadMessagesCollector()(loaded)
        model.TransferProgressCollector()(listOf(ChatMessageItem("m1", 40)))
        assertEquals(loaded, model.messagesState.value)
        assertEquals(listOf(ChatMessageItem("m1", 40)), model.progressState.value)
        store.clear()
    }

    @Test
    fun messageTheServerRefusesIsMarkedFailed() {
        val (screen, conversation) = accepted(server, "Hello")
        // Marking the server-side conversation ended after it was accepted makes the server refuse
        // the next message, so the local copy should end as Failure.
        conversation.status = "ended"

        screen.send("Anyone?")

        Sdk.await { messages(conversation.chatId).any { it.message == "Anyone?" && it.status == MessageStatus.Failure } }
    }

    @Test
    fun operatorJoinsWritesTypesAndEndsTheChat() {
        val (screen, conversation) = started(server, "Is anyone there?")
        // moveQueuePosition reports whether the queue move was applied.
        assertTrue(server.operator.moveQueuePosition(conversation.id, 2))
        Sdk.await { screen.activity.findViewById<View>(R.id.chat_queue_layout).visibility == View.VISIBLE }

        server.operator.accept(conversation.id, "Ann")
        Sdk.await { screen.activity.findViewById<View>(R.id.chat_connected_banner).visibility == View.VISIBLE }
        assertEquals("Is anyone there?", screen.title)
        server.operator.sendText(conversation.id, "Ann", "Hi, I am Ann")
        Sdk.await { screen.shows("Hi, I am Ann") }
        server.operator.type(conversation.id, "Ann", true)
        // The operator's typing indicator appears as an adapter row with the id "typing".
        Sdk.await { screen.fragment.chatAdapter?.positionOf("typing") != -1 }

        server.operator.end(conversation.id)
        Sdk.await { screen.shows("The chat has ended") && chat(conversation.chatId)?.status == 4 }
        // The fragment holds its own chat copy, which is updated after the one in ChatSession.
        Sdk.await { screen.fragment.salesIQChat?.status == 4 }
    }
}
