/*
 * Robolectric tests for MessageSender, which sends a visitor's chat message and updates its stored
 * status. send saves the chat, stores the message in Sending state through MessagesRepositoryImpl,
 * and starts the sender with a callback that records the chat id passed to openChat. status reads
 * back the single message stored for a chat, and each test waits until it reaches Sent or Failure.
 */
package app.pex

import api.ApiConfig
import app.chat.Message
import app.state.Chat
import app.state.ChatAgent
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.ChatProvider
import kotlinx.coroutines.runBlocking
import listeners.ChatCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.StubServer
import support.Sdk
import support.Visitor

/** The chat screen's sender of the visitor's messages over sendmessage.ls, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MessageSenderTest {
    private lateinit var server: StubServer
    private val repository get() = MessagesRepositoryImpl.getInstance(RuntimeEnvironment.getApplication())
    /**
     * Volatile, so the value written in the sender's callback is visible to the polling test
     * thread; it stays null when openChat is never called.
     */
    @Volatile private var sentChatId: String? = null

    @Before
    fun setUp() {
        server = Sdk.start()
    }

    /** Stores the chat and the visitor's message (Sending), then sends it. */
    private fun send(chat: Chat, text: String) {
        ChatProvider.saveChat(chat)
        runBlocking {
            // The stored message has id m1, the same id given to MessageSender, so the result of
            // the send changes the status of this row.
            repository.syncMessage(Message(null, chat.visitorId, chat.id, Message.MessageType.Text, Message.MessageStatus.Sending, "m1",
                message = text), null, false)
        }
        MessageSender(chat, "device1", text, "m1").apply {
            setCallback(object : ChatCallback {
                override fun openChat(chatId: String) {
                    sentChatId = chatId
                }

                override fun transferToDepartment(department: ChatAgent, chatId: String) = Unit
            })
        }.start()
    }

    /**
     * single() throws unless exactly one message is stored for the chat, so a duplicate row
     * created by the send would also fail here.
     */
    private fun status(chatId: String) = runBlocking { repository.getMessagesList("", chatId).data.single().status }

    @Test
    fun sentMessageReachesTheOperatorAndIsMarkedSent() {
        val conversation = Visitor.startConversation("Hi")

        send(Chat(conversation.chatId, conversation.id, 1L, 2), "My order number is 42")

        Sdk.await { sentChatId == conversation.chatId }
        assertEquals(Message.MessageStatus.Sent, status(conversation.chatId))
        assertEquals("My order number is 42", conversation.messages.last().text)
    }

    @Test
    fun messageIsMarkedFailureWhenTheServerRefusesIt() {
        // The stub knows no conversation conv-none, so the message is refused and openChat is
        // never called.
        send(Chat("chat-none", "conv-none", 1L, 2), "Nobody listens")

        Sdk.await { status("chat-none") == Message.MessageStatus.Failure }
        assertNull(sentChatId)
    }

    @Test
    fun messageIsMarkedFailureWhenTheServerCannotBeReached() {
        // A server is started only to get an address, then stopped, so requests sent there cannot
        // connect; the finally block points the client back at the main stub.
        val away = StubServer.start(0)
        ApiConfig.setBaseUrl(away.baseUrl())
        away.stop()
        try {
            send(Chat("chat-away", "conv-away", 1L, 2), "Anyone there?")

            Sdk.await { status("chat-away") == Message.MessageStatus.Failure }
        } finally {
            ApiConfig.setBaseUrl(server.baseUrl())
        }
    }
}
