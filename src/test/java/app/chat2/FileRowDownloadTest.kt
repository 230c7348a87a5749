/*
 * Drives a file message row end to end under Robolectric. The server gets an operator file, and a
 * matching File message is synced into MessagesRepositoryImpl. ChatAdapter then shows it as the
 * only row of a RecyclerView on a host activity. The first tap on the row's file bubble should
 * start a download. The test waits until DownloadRegistry no longer lists the message as pending
 * and the stored copy records the full local file size. It then hands the adapter the stored copy,
 * taps again and checks that the click handler got the file with the right name and bytes, from a
 * single download request.
 */
package app.chat2

import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.Message
import app.chat3.DownloadRegistry
import app.livechat.IdRes
import app.state.Chat
import chat.messages.data.MessagesRepositoryImpl
import kotlinx.coroutines.runBlocking
import listeners.ItemClickHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.Sdk
import support.Visitor
import java.io.File

/** A file the operator sent, downloaded from the stand-in server through its row and then opened. */
@RunWith(RobolectricTestRunner::class)
class FileRowDownloadTest {
    @Volatile private var opened: File? = null
    /**
     * Only openFile(File) records anything and every other callback is a no-op, so a tap that
     * reaches any other callback leaves opened null.
     */
    private val clicks = object : ItemClickHandler {
        override fun openFile(file: File) { opened = file }
        override fun onVideoReady(file: File) = Unit
        override fun onCancelUpload(chatId: String, messageId: String) = Unit
        override fun onRetryUpload(chatId: String, messageId: String) = Unit
        override fun openFile(view: ImageView, message: Message) = Unit
        override fun openVideo(file: File) = Unit
        override fun onItemClick(message: Message) = Unit
        override fun onIconClick(message: Message) = Unit
        override fun onCloseClick(message: Message) = Unit
        override fun onMessageClick(message: Message) = Unit
        override fun onItemClicked(message: Message) = Unit
        override fun onActionClick() = Unit
    }

    @Test
    fun fileRowDownloadsFromTheServerAndThenOpens() {
        val server = Sdk.start()
        val conversation = Visitor.startConversation("Can I have the invoice?")
        val bytes = "Invoice 42: paid".toByteArray()
        val sent = server.messages.addOperatorFile(conversation.id, "Ann", "invoice.txt", bytes)
        val repository = MessagesRepositoryImpl.getInstance(RuntimeEnvironment.getApplication())
        // The attachment size is the sent byte count, 16 for "Invoice 42: paid", the same value
        // the wait below compares localFileSize against. The url is built from the server message
        // id.
        val message = Message(null, conversation.id, conversation.chatId, Message.MessageType.File, Message.MessageStatus.Sent, sent.id,
            sender = sent.senderId, displayName = "Ann", clientTime = sent.time,
            attachment = Message.Attachment(fileName = "invoice.txt", size = bytes.size.toLong(), url = "/files/${sent.id}"))
        // Stores the message first, so the row read back by stored() below exists before any tap.
        runBlocking { repository.syncMessage(message, null, false) }

        val activity = host()
        val adapter = ChatAdapter(listOf(message), Chat(conversation.id, conversation.chatId, conversation.visitorId, 1L, 2), true, clicks)
        val list = RecyclerView(activity).apply {
            // The last argument reverses the layout; with one item, position 0 is still the only
            // row.
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            this.adapter = adapter
        }
        activity.setContentView(list)
        // Runs the pending main-looper work so the RecyclerView lays out and binds position 0;
        // without it findViewHolderForAdapterPosition would return null.
        shadowOf(Looper.getMainLooper()).idle()

        // First tap on the file bubble, expected to start the download that the wait below depends
        // on.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(IdRes.fileBubble).performClick()
        // Re-reads the stored message on each call; single throws if the message id is missing or
        // appears twice.
        val stored = { runBlocking { repository.getMessagesList("", conversation.chatId).data!!.single { it.messageId == sent.id } } }
        // Waits until the registry has dropped the message id and the stored extras show
        // localFileSize equal to the 16 sent bytes.
        Sdk.await { !DownloadRegistry.getInstance().isPending(sent.id) && stored().extras?.localFileSize == bytes.size.toLong() }
        // The adapter still holds the first message without extras; passing the stored copy lets
        // the next bind see the downloaded file.
        adapter.submitMessages(listOf(stored()))
        shadowOf(Looper.getMainLooper()).idle()
        // Second tap on the rebound row, which should reach openFile(File) with the local file.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(IdRes.fileBubble).performClick()

        assertEquals("invoice.txt", opened!!.name)
        assertArrayEquals(bytes, opened!!.readBytes())
        // Counts GET requests ending in this conversation's download path; exactly 1 shows the
        // second tap used the local file instead of downloading again.
        assertEquals(1L, server.requests.count { it.startsWith("GET /visitor/v2/") && it.endsWith("/conversations/${conversation.id}/download") }.toLong())
    }
}
