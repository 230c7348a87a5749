/*
 * Drives the chat screen through its menus against a stub server. It covers a message's own menu
 * (copy, resend, delete), ending the chat behind a confirmation and then rating it, the chat
 * details page and the way back from it, and mailing the transcript. Each test has the server
 * accept a chat, then taps rows or menu items and presses dialog buttons. It then waits with
 * Sdk.await until the message store, the server's records or the visible rows show the result.
 * Every test uses the server that setUp returns, and tearDown finishes the screen after each one.
 */
package app.chat2

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chat.Message.MessageStatus
import app.chat2.ChatScreen.Companion.accepted
import app.chat2.ChatScreen.Companion.chat
import app.chat2.ChatScreen.Companion.dialog
import app.chat2.ChatScreen.Companion.messages
import app.dialog.ChatInfoFragment
import app.livechat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import support.Sdk

/** The message menu, the end of the chat with its rating, the transcript by email, and the chat's details. */
@RunWith(RobolectricTestRunner::class)
class ChatMenuTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = ChatScreen.start()
    }

    @After
    fun tearDown() = ChatScreen.finish()

    /** Taps the row that shows the text. */
    private fun tap(screen: ChatScreen, text: String) {
        screen.texts()
        // Takes the first laid-out child whose texts contain the text, so of two matching rows
        // only the upper one is tapped; with no match, first throws NoSuchElementException.
        val row = (0 until screen.list.childCount).map { screen.list.getChildAt(it) }
            .first { ChatScreen.textsOf(it).any { t -> t.contains(text) } }
        // Down and up land on the row's centre, in the list's own coordinates, 50 ms apart, which
        // is well short of a long press.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val now = SystemClock.uptimeMillis()
        screen.list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        screen.list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The condition already holds, so this returns on its first check and serves only as a
        // pause after the tap.
        Sdk.await { true }
    }

    @Test
    fun messageMenuCopiesResendsAndDeletes() {
        val (screen, conversation) = accepted(server, "Hello")
        // With the server's conversation marked ended, the send below fails and the message is
        // stored with Failure status, which is the state the menu is tested on.
        conversation.status = "ended"
        screen.send("Second try")
        Sdk.await { messages(conversation.chatId).any { it.message == "Second try" && it.status == MessageStatus.Failure } }
        Sdk.await { screen.shows("Second try") }

        tap(screen, "Second try")
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.copyOption).performClick()
        val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Second try", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Reopening the conversation lets the resend reach the server, so the same stored message
        // turns to Sent and the server's conversation holds its text.
        conversation.status = "open"
        tap(screen, "Second try")
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.resendOption).performClick()
        // single also fails if the resend had stored a second copy of the message.
        Sdk.await { messages(conversation.chatId).single { it.message == "Second try" }.status == MessageStatus.Sent }
        assertTrue(conversation.messages.any { it.text == "Second try" })

        tap(screen, "Second try")
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.deleteOption).performClick()
        // Deletion is checked both in the store and in the visible rows.
        Sdk.await { messages(conversation.chatId).none { it.message == "Second try" } }
        Sdk.await { !screen.shows("Second try") }
    }

    @Test
    fun chatEndsOnlyOnceConfirmedAndIsRated() {
        val (screen, conversation) = accepted(server, "Hello")
        server.operator.sendText(conversation.id, "Ann", "Anything else?")
        Sdk.await { screen.shows("Anything else?") }

        // Menu item 2 asks for confirmation; the negative button dismisses it, and after the
        // second request the conversation is still open.
        shadowOf(screen.activity).clickMenuItem(2)
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(screen.activity).clickMenuItem(2)
        Sdk.await { true }
        assertEquals("open", conversation.status)
        // Only the positive button ends the chat: the server's conversation turns ended and the
        // stored chat reaches status 4.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Sdk.await { conversation.status == "ended" && chat(conversation.chatId)?.status == 4 }

        // The rating item is pressed only once the fragment's own chat shows status 4. The
        // feedback box is found under android.R.id.custom, else through ChatScreen.editTextOf.
        Sdk.await { screen.fragment.salesIQChat?.status == 4 }
        shadowOf(screen.activity).clickMenuItem(1)
        val rating = dialog()
        // Item 0 of the rating list arrives at the server as rating 3, as the assertions below
        // check.
        rating.listView.performItemClick(null, 0, 0)
        (rating.findViewById<EditText>(android.R.id.custom) ?: ChatScreen.editTextOf(rating)).setText("Quick and kind")
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Sdk.await { server.chats.ratings[conversation.id] != null }
        assertEquals(3, server.chats.ratings[conversation.id]!!.rating)
        assertEquals("Quick and kind", server.chats.ratings[conversation.id]!!.feedback)
    }

    @Test
    fun chatDetailsShowItsQuestionDepartmentAndOperator() {
        val (screen, conversation) = accepted(server, "Is my refund through?")
        Sdk.await { screen.shows("Ann joined the chat") }
        val fragments = screen.activity.supportFragmentManager
        val chatScreen = screen.fragment

        // The chat-title menu opens a list whose item 2 replaces the chat with the details page.
        shadowOf(screen.activity).clickMenuItem(R.id.menu_chat_title)
        dialog().listView.performItemClick(null, 2, 2)
        Sdk.await { fragments.findFragmentById(R.id.fragment_container) is ChatInfoFragment }
        // The page's texts read in order: the question, the department, the operator.
        val details = ChatScreen.textsOf(fragments.findFragmentById(R.id.fragment_container)!!.requireView()).joinToString("\n")
        assertEquals("Is my refund through?\nSales\nAnn", details)

        // Back gives the screen a new view, which looks its chat up off the main thread while its resume refreshes the
        // chat it holds. Here the lookup lands first, as it does while the main thread is busy: run the main thread up
        // to the lookup's start (the new list takes its adapter just before it) and wait for its result.
        val held = chatScreen.salesIQChat
        screen.activity.onBackPressedDispatcher.onBackPressed()
        // Runs one main-thread task per pass and stops as soon as the new list has an adapter,
        // leaving later tasks queued.
        while (screen.activity.findViewById<RecyclerView>(R.id.chat_messages)?.adapter == null) shadowOf(Looper.getMainLooper()).runOneTask()
        val end = System.currentTimeMillis() + 10_000
        // Waits in real time, up to 10 seconds, for the background lookup to put a different chat
        // object in place of the held one; past the deadline the assertion fails.
        while (chatScreen.salesIQChat === held) assertTrue(System.currentTimeMillis() < end).also { Thread.sleep(20) }
        Sdk.await { fragments.findFragmentById(R.id.fragment_container) is ChatFragment && screen.shows("Ann joined the chat") }
        assertTrue(screen.shows("Is my refund through?"))
        server.operator.sendText(conversation.id, "Ann", "Still checking")
        Sdk.await { screen.shows("Still checking") }
        screen.send("Any news?")
        Sdk.await { conversation.messages.any { it.text == "Any news?" } && screen.shows("Any news?") }
        // Exactly one server conversation carries the question, the accepted one, so returning
        // from the details started no second conversation.
        assertEquals(listOf(conversation), server.messages.conversations().filter { it.question == "Is my refund through?" })
    }

    private fun emailTranscript(screen: ChatScreen, address: String) {
        // Item 1 of the chat-title menu opens an address dialog; each Sdk.await { true } is a
        // pause between dialogs so that dialog() returns the newest one.
        shadowOf(screen.activity).clickMenuItem(R.id.menu_chat_title)
        val menu = dialog()
        menu.listView.performItemClick(null, 1, 1)
        Sdk.await { true }
        val input = dialog()
        ChatScreen.editTextOf(input).setText(address)
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Sdk.await { true }
    }

    @Test
    fun transcriptIsMailedToAValidAddressOnly() {
        val (screen, conversation) = accepted(server, "Hello")

        emailTranscript(screen, "not an address")
        // An invalid address ends in the invalidEmail toast.
        assertEquals(screen.activity.getString(R.string.invalidEmail), ShadowToast.getTextOfLatestToast())

        emailTranscript(screen, "ann@example.org")
        // A valid address brings one more dialog, whose positive button has to be pressed before
        // the server records the mail.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Sdk.await { server.chats.mails.any { it.conversationId == conversation.id } }
        // single also proves the invalid attempt sent no mail for this conversation.
        val mail = server.chats.mails.single { it.conversationId == conversation.id }
        assertEquals(listOf("ann@example.org"), mail.addresses)
        assertTrue(mail.transcript.any { it.contains("Hello") })
    }
}
