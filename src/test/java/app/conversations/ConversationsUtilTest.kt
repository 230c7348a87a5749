/*
 * Checks ConversationsUtil and ConversationsViewModel against messages stored through
 * MessagesRepositoryImpl. Before each test, setUp stores three chats, c1 to c3. The add helper
 * writes one sent text message whose server and client times are equal, so that time decides which
 * message is last. The tests cover the last-message mapping, search and lookup, the view model
 * reposting its chats when a newer message lands, replaced waiting details moving to the previous
 * slot, and join reaching the server.
 */
package app.conversations

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.chat.Message
import app.chat3.ChatSession
import chat.messages.data.MessagesRepositoryImpl
import conversation.data.WaitingChatDetails
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import support.Visitor

@RunWith(RobolectricTestRunner::class)
class ConversationsUtilTest {
    /**
     * Set in setUp from Visitor.signIn; the join test uses it to create a server conversation and
     * read its request log.
     */
    private lateinit var server: StubServer
    /**
     * A getter, so each use calls getInstance again instead of keeping an instance in the test
     * object.
     */
    private val repository get() = MessagesRepositoryImpl.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        server = Visitor.signIn()
        Visitor.storeChat("c1", "Where is my order")
        Visitor.storeChat("c2", "Refund please")
        Visitor.storeChat("c3", "Hello")
    }

    private fun add(chatId: String, id: String, text: String, time: Long) = runBlocking {
        // The session id is built as "s-" plus the chat id, e.g. "s-c1". serverTime and clientTime
        // both take the given time.
        repository.addMessages(listOf(Message(null, "s-$chatId", chatId, Message.MessageType.Text, Message.MessageStatus.Sent, id,
            message = text, serverTime = time, clientTime = time)), true)
    }

    /** Runs the main looper's work until the condition holds (background work posts to it). */
    private fun awaitMain(condition: () -> Boolean) {
        // A five-second deadline; check throws IllegalStateException("timed out") once it passes
        // while the condition is still false.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the main looper runs the callbacks posted to it, such as LiveData updates;
            // the 10 ms sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun conversationsAreMappedToTheirLastMessages() {
        add("c1", "m1", "first", 1000)
        add("c1", "m2", "second", 2000)
        add("c2", "m3", "only", 1500)

        // associateBy keys the mapped conversations by id; if an id appeared twice, only the last
        // entry would be kept.
        val chats = ConversationsUtil.getLastMessageMappedConversations(ChatSession.getAllChats()).associateBy { it.id }

        assertEquals(setOf("c1", "c2", "c3"), chats.keys)
        // m2 at 2000 is later than m1 at 1000, so c1 maps to "second".
        assertEquals("second", chats["c1"]!!.lastMessage.message)
        assertEquals("only", chats["c2"]!!.lastMessage.message)
        // c3 has no messages, so it is still in the map but with a null lastMessage.
        assertNull(chats["c3"]!!.lastMessage)
        // The query is lower case while c2's stored question begins "Refund please"; only c2 is
        // expected.
        assertEquals(listOf("c2"), ChatSession.getConversations("refund").map { it.id })
        // An unknown chat id gives null instead of throwing.
        assertNull(ChatSession.getChat("c9"))
    }

    @Test
    fun viewModelPostsTheChatsAgainWhenMessagesChange() {
        add("c1", "m1", "first", 1000)
        // The view model is cleared at the end: its watch of the messages would otherwise open this test's store
        // again while the next test runs.
        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[ConversationsViewModel::class.java]
        // Starts the view model's load; the await then shows the chats reaching LiveData with c1's
        // only message.
        viewModel.getLastMessages()
        awaitMain { viewModel.chats.value?.find { it.id == "c1" }?.lastMessage?.message == "first" }

        add("c1", "m2", "newer", 2000)
        // The later message at 2000 must replace "first" without another getLastMessages call, so
        // the view model has to react to the store change itself.
        awaitMain { viewModel.chats.value?.find { it.id == "c1" }?.lastMessage?.message == "newer" }
        store.clear()
    }

    @Test
    fun replacedWaitingDetailsBecomeThePreviousOnes() {
        val first = WaitingChatDetails("b1", "Bot one")
        val second = WaitingChatDetails("b2", "Bot two")
        try {
            // Starts from null so the first update has nothing to move aside. The finally block
            // resets both fields because ConversationsUtil holds them across tests.
            ConversationsUtil.waitingChatDetails = null
            ConversationsUtil.updateWaitingChatDetails(first)
            ConversationsUtil.updateWaitingChatDetails(second)
            assertEquals(second, ConversationsUtil.waitingChatDetails)
            assertEquals(first, ConversationsUtil.previousWaitingChatDetails)
        } finally {
            ConversationsUtil.waitingChatDetails = null
            ConversationsUtil.previousWaitingChatDetails = null
        }
    }

    @Test
    fun joiningReachesTheServersConversation() {
        val conversation = server.messages.addConversation(Visitor.SCREEN_NAME, Visitor.VISITOR_ID, "Hi")

        ConversationsUtil.join("c1", conversation.id)

        // The join finishes off the test thread, so the main looper is pumped until the server
        // records a joined chat id.
        awaitMain { conversation.joinedChatIds.isNotEmpty() }
        assertEquals(listOf("c1"), conversation.joinedChatIds)
        // The request path names portal1 and the server conversation id, not the local chat id c1.
        assertTrue(server.requests.contains("POST /visitor/v2/portal1/conversations/${conversation.id}/join"))
    }
}
