/*
 * Exercises the path from operator actions on a StubServer to the SDK's stored chats, messages,
 * broadcasts and notifications. setUp starts the SDK and registers a receiver for
 * "receivelivechat" broadcasts; tearDown unregisters it. The accepted helpers start a visitor
 * conversation and have operator Ann accept it. They then wait for status 2, Ann's join message
 * and the synced flag, so later events act on a settled chat. Each test drives one server action
 * and polls with Sdk.await until the stored state, a broadcast or a notification reflects it.
 */
package app.conversations.wms

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.Message
import app.chat3.ChatSession
import app.livechat.SalesIQ
import app.state.Chat
import app.store.MessageStore
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.ChatProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.MessageEndpoints
import stub.StubServer
import support.Sdk
import support.Visitor
import java.util.concurrent.CopyOnWriteArrayList

/** The operator's actions on the stand-in server, as they reach the SDK over the real-time connection. */
@RunWith(RobolectricTestRunner::class)
class WmsConversationsEventsHandlerTest {
    /**
     * Assigned in setUp; operator actions and request logs go through it.
     */
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    /** Each "receivelivechat" broadcast as "message chid", and whether the chat's typing row was stored then. */
    private val broadcasts = CopyOnWriteArrayList<Pair<String, Boolean>>()

    /**
     * chid may be missing. The typing flag is then false and the entry reads "<message> null", the
     * form matched by "ontyping null" below.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val chatId = intent.getStringExtra("chid")
            // The typing row is looked up inside onReceive, so the flag reflects the store at
            // broadcast time, not when the test later asserts.
            broadcasts.add("${intent.getStringExtra("message")} $chatId" to (chatId != null && messages(chatId).any { it.isTyping == true }))
        }
    }

    @Before
    fun setUp() {
        server = Sdk.start()
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("receivelivechat"))
    }

    /** The broadcast manager outlives the test: a receiver left behind would be told of the next test's chats. */
    @After
    fun tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }

    /**
     * An empty first argument is passed to getMessagesList, and null data becomes an empty list so
     * the polling lambdas never throw on it.
     */
    private fun messages(chatId: String): List<Message> = runBlocking {
        MessagesRepositoryImpl.getInstance(app).getMessagesList("", chatId).data.orEmpty()
    }

    private fun chat(chatId: String): Chat? = ChatSession.getChat(chatId)

    /**
     * Every notification posted through the Robolectric shadow of NotificationManager, including
     * earlier ones from the same test.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A conversation the visitor started and the operator (Ann) accepted. */
    private fun accepted(question: String): MessageEndpoints.Conversation = Visitor.startConversation(question).also { accepted(it) }

    /**
     * accept must return true. The first await needs both status 2 and the stored "Ann joined the
     * chat" message.
     */
    private fun accepted(conversation: MessageEndpoints.Conversation) {
        assertTrue(server.operator.accept(conversation.id, "Ann"))
        Sdk.await { chat(conversation.chatId)?.status == 2 && messages(conversation.chatId).any { it.message == "Ann joined the chat" } }
        // The accepted chat's messages are synced once (its sync time is kept): no sync runs on while the test goes on.
        Sdk.await { chat(conversation.chatId)!!.isSynced }
    }

    /**
     * Returns as soon as the text is in the store; callers then check what follows from it.
     */
    private fun sendText(conversation: MessageEndpoints.Conversation, text: String) {
        server.operator.sendText(conversation.id, "Ann", text)
        Sdk.await { messages(conversation.chatId).any { it.message == text } }
    }

    @Test
    fun acceptedChatIsStoredWithItsQuestion() {
        val conversation = accepted("Where is my order?")

        val chat = chat(conversation.chatId)!!
        // The server conversation id is kept as the chat's visitorId.
        assertEquals(conversation.id, chat.visitorId)
        // realChatId is the chat id with a "wms_" prefix.
        assertEquals("wms_${conversation.chatId}", chat.realChatId)
        Sdk.await { messages(conversation.chatId).any { it.message == "Where is my order?" } }
    }

    @Test
    fun operatorMessageIsStoredOnTheRowAndBroadcast() {
        val conversation = accepted("Where is my order?")

        sendText(conversation, "It ships today")

        val message = messages(conversation.chatId).single { it.message == "It ships today" }
        assertEquals("Ann", message.senderName)
        Sdk.await { chat(conversation.chatId)!!.lastMessage?.message == "It ships today" }
        // One operator message in a chat that is not the active one gives an unreadCount of 1.
        assertEquals(1, chat(conversation.chatId)!!.unreadCount)
        // The refreshchat broadcast is awaited. The "ontyping null" check right after is asserted
        // without waiting, so it must already have arrived by then.
        Sdk.await { broadcasts.any { it.first == "refreshchat ${conversation.chatId}" } }
        assertTrue(broadcasts.any { it.first == "ontyping null" })
        // single fails unless exactly one notification was posted, and its text is the message.
        assertEquals("It ships today", shadowOf(notifications().single()).contentText)
    }

    @Test
    fun typingIsStoredAndBroadcastUntilItStops() {
        val conversation = accepted("Hello?")

        assertTrue(server.operator.type(conversation.id, "Ann", true))

        // The pair (refreshchat, true) shows the typing row was already stored when the refresh
        // broadcast went out.
        Sdk.await { broadcasts.contains("refreshchat ${conversation.chatId}" to true) }
        assertEquals("Ann", messages(conversation.chatId).single { it.isTyping == true }.senderName)
        assertTrue(server.operator.type(conversation.id, "Ann", false))
        // Typing off must remove the stored typing row.
        Sdk.await { messages(conversation.chatId).none { it.isTyping == true } }
    }

    @Test
    fun endedChatIsMarkedEnded() {
        val conversation = accepted("Thanks")

        assertTrue(server.operator.end(conversation.id))

        // The stored status moves to 4, an end message is stored, and the server conversation's
        // status reads "ended".
        Sdk.await { chat(conversation.chatId)?.status == 4 }
        Sdk.await { messages(conversation.chatId).any { it.message == "The chat has ended" } }
        assertEquals("ended", conversation.status)
    }

    @Test
    fun queuePositionReachesTheRow() {
        // Not accepted, so the chat is still queued while the positions arrive.
        val conversation = Visitor.startConversation("Anyone there?")

        assertTrue(server.operator.moveQueuePosition(conversation.id, 3))
        // Waiting for 3 first makes sure the later 1 is a change, not just the first value seen.
        Sdk.await { queuePosition(conversation.chatId) == 3 }
        assertTrue(server.operator.moveQueuePosition(conversation.id, 1))

        Sdk.await { queuePosition(conversation.chatId) == 1 }
        // The queue moves leave the status at 1.
        assertEquals(1, chat(conversation.chatId)!!.status)
    }

    /**
     * Reads the position straight from SIQ_CONVERSATIONS. It gives null when there is no row or
     * the column is NULL, so the awaits keep polling.
     */
    private fun queuePosition(chatId: String): Int? =
        ChatProvider.rawQuery("SELECT QUEUEPOSITION FROM SIQ_CONVERSATIONS WHERE CHATID = ?", arrayOf(chatId))
            .use { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else null }

    @Test
    fun placeholderChatIsReplacedOnceByTheServersChat() {
        // nanoTime makes the key unique per run, so no chat stored earlier carries it.
        val key = "key-${System.nanoTime()}"
        // Stores a chat under temp_chid with this key and marks it active, as the placeholder that
        // the server's chat is expected to replace.
        ChatProvider.saveChat(Chat(key, "temp_chid", null, 1L, 1).apply { setQuestion("Hi") })
        MessageStore.activeChatId = "temp_chid"
        val conversation = Visitor.startConversation("Hi", key)

        accepted(conversation)
        assertNull(chat("temp_chid"))
        assertEquals(conversation.chatId, MessageStore.activeChatId)
        // The placeholder's key survives as the server chat's conversationId.
        assertEquals(key, chat(conversation.chatId)!!.conversationId)

        // The open chat keeps its ids and state when a later event names it again.
        assertTrue(server.operator.moveQueuePosition(conversation.id, 2))
        Sdk.await { queuePosition(conversation.chatId) == 2 }
        // The accepted chat stays at status 2 after the queue event.
        assertEquals(2, chat(conversation.chatId)!!.status)
    }

    @Test
    fun unreadCountGrowsOnlyForChatsThatAreNotOpen() {
        val open = accepted("First")
        val other = accepted("Second")
        // Set after both chats are accepted, so only the messages sent from here on test the
        // unread rule.
        MessageStore.activeChatId = open.chatId

        sendText(open, "Seen at once")
        sendText(other, "Seen later")

        Sdk.await { chat(other.chatId)!!.unreadCount == 1 }
        Sdk.await { chat(open.chatId)!!.lastMessage?.message == "Seen at once" }
        // The last message is awaited first, so the zero is read after the open chat's message was
        // handled.
        assertEquals(0, chat(open.chatId)!!.unreadCount)
    }

    @Test
    fun inAppNotificationOnlyWhileInAppIsOn() {
        val conversation = accepted("Hello")
        SalesIQ.PushSettings.disableInApp()

        sendText(conversation, "Quiet")
        // sendText returns once "Quiet" is stored, and at that point no notification is present.
        assertTrue(notifications().isEmpty())

        SalesIQ.PushSettings.enableInApp()
        sendText(conversation, "Loud")
        // A size of 1 counts only the "Loud" notification, since none was posted for "Quiet".
        Sdk.await { notifications().size == 1 }
    }
}
