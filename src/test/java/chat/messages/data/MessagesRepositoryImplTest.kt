/*
 * Drives MessagesRepositoryImpl against StubServer and checks both sides: what the local store
 * holds and what the server's conversation received. setUp signs a visitor in, creates a server
 * conversation whose first message is "Hi", and stores the matching local conversation row. Every
 * test depends on that row and on the preferences it writes. The helpers wrap suspend calls in
 * runBlocking and read the store back through getMessagesList. Tests cover sending and retrying,
 * paged syncing, read receipts, stored message types and the flows that observers collect.
 */
package chat.messages.data

import app.chat.ChatMessageItem
import app.chat.Message
import app.chat.Message.MessageStatus
import app.chat.Message.MessageType
import app.prefs.AppPreferences
import conversation.data.ConversationsLocalDataSource
import di.DatabaseModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.MessageEndpoints
import stub.StubServer
import support.Visitor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessagesRepositoryImplTest {
    private lateinit var server: StubServer
    private lateinit var conversation: MessageEndpoints.Conversation
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * getInstance is called on each access. TestApp nulls the singleton between tests, so each
     * test gets a repository bound to its own application.
     */
    private val repository get() = MessagesRepositoryImpl.getInstance(app)
    private val chatId get() = conversation.chatId

    @Before
    fun setUp() {
        server = Visitor.signIn()
        conversation = server.messages.addConversation(Visitor.SCREEN_NAME, Visitor.VISITOR_ID, "Hi")
        // Without this local conversation row for chatId, the repository has no conversation to
        // attach sent or synced messages to.
        Visitor.storeChat(chatId, "Hi")
    }

    private fun stored(): List<Message> = runBlocking { repository.getMessagesList(conversation.id, chatId).data }

    private fun status(id: String) = stored().single { it.id == id }.status

    /**
     * A file makes the message type File and fills the attachment name and the local path and
     * size. size defaults to the file's length but can be overridden, which lets a one-byte file
     * pose as a 50 MB one.
     */
    private fun send(text: String?, id: String, file: File? = null, size: Long? = file?.length()) = runBlocking {
        repository.sendMessage(
            "key1", chatId, conversation.id, id, text, if (file == null) MessageType.Text else MessageType.File,
            file?.let { Message.Attachment(fileName = it.name) }, file?.let { Message.Extras(localFilePath = it.path, localFileSize = size!!) },
            null, null, false
        )
    }

    /**
     * toTime null with bottom true fetches the newest page; passing an earlier server time with
     * bottom false fetches the page before it.
     */
    private fun sync(toTime: Long? = null, bottom: Boolean = true) = runBlocking {
        repository.syncMessages("key1", conversation.id, chatId, conversation.id, null, toTime, false, bottom, false).data
    }

    /**
     * commit, not apply, so the screen name is written before the next repository call reads it.
     */
    private fun setScreenName(name: String?) = AppPreferences.getPreferences()!!.edit().putString("screenname", name).commit()

    @Test
    fun sentMessageIsStoredAndReachesTheServer() {
        assertTrue(send("Hello", "1700000000001").isSuccess)

        val message = stored().single { it.id == "1700000000001" }
        assertEquals(MessageStatus.Sent, message.status)
        assertEquals("Hello", message.comment)
        // "device1" is the avuid that Visitor.signIn stored, so the sender comes from preferences.
        assertEquals("device1", message.sender)
        assertEquals("Hello", conversation.messages.last().text)
        assertEquals("1700000000001", conversation.messages.last().clientMessageId)
    }

    @Test
    fun fileIsUploadedWithItsMessage() {
        val file = File(app.cacheDir, "note.txt").apply { writeText("file body") }

        assertTrue(send("A note", "1700000000002", file).isSuccess)

        assertEquals(MessageStatus.Sent, status("1700000000002"))
        val received = conversation.messages.last()
        assertEquals("file body", String(received.fileData))
        assertEquals("note.txt", received.attachment.get("name").asString)
    }

    @Test
    fun failedSendLeavesFailureAndRetrySendsTheFileAgain() {
        val file = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        setScreenName("portal2") // a portal the app does not own: the server refuses the message

        assertFalse(send(null, "1700000000003", file).isSuccess)
        assertEquals(MessageStatus.Failure, status("1700000000003"))

        setScreenName(Visitor.SCREEN_NAME)
        assertEquals(false, runBlocking { repository.retrySendingMessage(chatId, "1700000000003") }.data)
        assertEquals(MessageStatus.Sent, status("1700000000003"))
        assertEquals(3, conversation.messages.last().fileData.size)
    }

    @Test
    fun sendRulesWithoutScreenNameAndForLargeFiles() {
        setScreenName(null)
        assertFalse(send("Hello", "1700000000004").isSuccess)
        // With no screen name the send fails before anything is written, so no row exists, not
        // even a Failure one.
        assertTrue(stored().none { it.id == "1700000000004" })

        setScreenName(Visitor.SCREEN_NAME)
        val file = File(app.cacheDir, "big.bin").apply { writeBytes(byteArrayOf(7)) }
        // The send's result is ignored. The 50_000_000 size passed in, not the file's real single
        // byte, is what sets this message apart from the earlier ones.
        send(null, "1700000000005", file, size = 50_000_000L)
        assertEquals(true, runBlocking { repository.retrySendingMessage(chatId, "1700000000005") }.data)
    }

    @Test
    fun syncBringsTheServersPagesIntoTheStoreUntilNoneAreLeft() {
        // With "Hi", the server holds 151 messages. The first sync stores the newest 99 (m51 to
        // m149) and reports more. The older sync starting from the earliest stored server time
        // brings in the other 52 and reports none left.
        repeat(150) { server.messages.addOperatorMessage(conversation.id, "Ann", "m$it") }

        val latest = sync()
        assertTrue(latest.hasMore)
        assertEquals(99, stored().size)
        assertEquals("m149", stored().last().message)
        // After a bottom sync the conversation's sync time equals the server time of the newest
        // message.
        assertEquals(conversation.messages.last().time, runBlocking { ConversationsLocalDataSource.getInstance().getSyncTime(chatId) }.data)

        val older = sync(toTime = stored().first().serverTime, bottom = false)
        assertFalse(older.hasMore)
        assertEquals(151, stored().size)
        assertEquals("Hi", stored().first().message)

        server.messages.addOperatorMessage(conversation.id, "Ann", "later")
        assertFalse(sync().hasMore)
        // A later bottom sync only adds the one new message, taking the count from 151 to 152.
        assertEquals(152, stored().size)
    }

    @Test
    fun bottomSyncAfterTooManyNewMessagesKeepsOnlyTheLatestPage() {
        assertTrue(sync().isComplete)

        repeat(120) { server.messages.addOperatorMessage(conversation.id, "Ann", "m$it") }
        sync()

        assertEquals(99, stored().size)
        assertEquals("m21", stored().first().message)
    }

    @Test
    fun readReceiptReachesTheServerOnlyWhenEnabled() {
        val first = server.messages.addOperatorMessage(conversation.id, "Ann", "one")
        sync()
        assertTrue(runBlocking { repository.readMessage(chatId, first.id) }.isSuccess)
        assertTrue(first.read)
        assertEquals(true, stored().single { it.id == first.id }.isRead)

        // Signing in again rewrites the android_channel preference with read_receipts false. The
        // later read then fails without marking the server message read.
        Visitor.signIn(readReceipts = false)
        val second = server.messages.addOperatorMessage(conversation.id, "Ann", "two")
        // The log count is taken before the call, so the entry the failure adds is the one at this
        // index.
        val logs = server.messages.debugLogs.size
        assertFalse(runBlocking { repository.readMessage(chatId, second.id) }.isSuccess)
        assertFalse(second.read)
        // The failure is reported to the server as a debug log.
        val log = server.messages.debugLogs[logs]
        assertTrue(log["subject"]!!.contains("Read receipts feature was disabled"))
        assertTrue(log["log"]!!.startsWith("[{\"info\":{"))
    }

    @Test
    fun storedMessagesKeepTheirTypeAndStopTypingAfterTheirTime() = runBlocking {
        val types = listOf(MessageType.Location, MessageType.Skip, MessageType.LoadMore)
        types.forEachIndexed { i, type ->
            repository.syncMessage(Message(null, conversation.id, chatId, type, MessageStatus.Sent, "t$i", message = "m$i"), 10L, false)
        }
        val back = stored().filter { it.id.startsWith("t") }.sortedBy { it.id }
        assertEquals(types, back.map { it.messageType })
        assertTrue(back.none { it.isTyping == true })
    }

    @Test
    fun observersSeeTheStoreChangeAndClear() = runBlocking {
        // The flow keeps emitting as the store changes. first with a timeout waits for the
        // emission in which the sent message has reached Sent, not merely the first list.
        val messages = repository.observeMessages(null, chatId).data
        send("Hello", "1700000000006")
        withTimeout(5000) { messages.first { list -> list.any { it.id == "1700000000006" && it.status == MessageStatus.Sent } } }

        val database = DatabaseModule.getDatabase().value
        // The tables are cleared on the database's query executor, and the flow is expected to
        // then emit an empty list.
        database.getQueryExecutor().execute { database.clearTables() }
        withTimeout(5000) { messages.first { it.isEmpty() } }
        // JUnit 4 test methods must return void, so the runBlocking body ends in Unit instead of
        // the list from withTimeout.
        Unit
    }

    @Test
    fun transferProgressIsKeptPerMessageUntilCleared() = runBlocking {
        val progress = repository.observeProgress(chatId).data
        repository.updateTransferProgress(chatId, "m1", 40)
        withTimeout(5000) { progress.first { it == listOf(ChatMessageItem("m1", 40)) } }
        // A null progress removes the message's entry; the emitted list becomes empty, and
        // firstOrNull on it gives null.
        repository.updateTransferProgress(chatId, "m1", null)
        assertNull(withTimeout(5000) { progress.first { it.isEmpty() } }.firstOrNull())
    }
}
