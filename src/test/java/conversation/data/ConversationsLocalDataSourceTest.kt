/*
 * Checks what ConversationsLocalDataSource writes into the SIQ_CONVERSATIONS table for a chat.
 * Each test first inserts bare rows through Visitor.storeChat. The column helper then reads single
 * columns back as text with a raw query. One test covers the last message, unread count, attender
 * and draft. The other covers the queue details and how their timeout and position are stored.
 */
package conversation.data

import app.chat.Message
import app.chat3.ChatSession
import com.zoho.livechat.android.provider.ChatProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Visitor

@RunWith(RobolectricTestRunner::class)
class ConversationsLocalDataSourceTest {
    private val dataSource get() = ConversationsLocalDataSource.getInstance()

    /**
     * Reads the named column of the first row for the chat as a string, so numbers come back as
     * text such as "2".
     */
    private fun column(chatId: String, name: String): String? =
        ChatProvider.rawQuery("SELECT $name FROM SIQ_CONVERSATIONS WHERE CHATID = ?", arrayOf(chatId)).use {
            it.moveToFirst()
            it.getString(0)
        }

    @Test
    fun conversationRowTakesLastMessageUnreadCountAndDraft() = runBlocking {
        Visitor.storeChat("c1", "Hi")
        val last = Message(null, "s1", "c1", Message.MessageType.Text, Message.MessageStatus.Sent, "m1", message = "Bye")

        assertTrue(dataSource.updateConversation("c1", lastModified = 5000L, unreadCount = 2, attender = "Ann", lastMessage = last).isSuccess)
        // The draft goes through a separate call with a content resolver; the other fields come
        // from updateConversation.
        dataSource.updateDraft(Visitor.resolver(), "c1", "half typed")

        // The last message is checked through ChatSession.getChat rather than a raw column.
        assertEquals("Bye", ChatSession.getChat("c1").lastMessage.message)
        assertEquals("2", column("c1", "UNREAD_COUNT"))
        assertEquals("Ann", column("c1", "ATTENDER"))
        assertEquals("half typed", column("c1", "DRAFT"))
    }

    @Test
    fun queueDetailsKeepATimeoutOfWholeSecondsAndNeedAPosition() = runBlocking {
        Visitor.storeChat("c1", "Hi")
        Visitor.storeChat("c2", "Hi")
        Visitor.storeChat("c3", "Hi")

        dataSource.updateChatQueueDetails("c1", 3L, 45000L)
        dataSource.updateChatQueueDetails("c2", 1L, 500L)
        dataSource.updateChatQueueDetails("c3", 0L, 45000L)

        // Position 3 with 45000 is stored as SHOW_QUEUE 1, position 3 and an end time of 45, that
        // is 45000 divided by 1000.
        assertEquals(listOf("1", "3", "45"), listOf(column("c1", "SHOW_QUEUE"), column("c1", "QUEUEPOSITION"), column("c1", "QUEUE_END_TIME")))
        // A timeout of 500 is not stored as 0 or 1 but as 60.
        assertEquals("60", column("c2", "QUEUE_END_TIME"))
        // A position of 0 leaves QUEUEPOSITION unset, read back as null.
        assertEquals(null, column("c3", "QUEUEPOSITION"))
    }
}
