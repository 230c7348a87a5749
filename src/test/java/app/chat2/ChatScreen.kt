package app.chat2

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chat.Message
import app.chat3.ChatSession
import app.livechat.R
import app.state.Chat
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.ui.activities.ChatActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stub.MessageEndpoints
import stub.StubServer
import support.Sdk
import support.Stub

/** The chat screen as a visitor uses it in a test: ChatActivity opened as the SDK opens it, against the stand-in. */
class ChatScreen(val controller: ActivityController<ChatActivity>) {
    val activity: ChatActivity get() = controller.get()
    val fragment: ChatFragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatFragment
    val list: RecyclerView get() = activity.findViewById(R.id.chat_messages)

    /** The texts shown in the message list (laid out on a phone-sized screen); none while the list is hidden. */
    fun texts(): List<String> {
        // A hidden list would still lay out rows the visitor cannot see, so it reads as showing
        // nothing and shows() stays false.
        if (!list.isShown) return emptyList()
        // Frames are paused in start, so no layout pass comes by itself. This pass at 1080 by 1920
        // pixels binds just the rows that fit, and childCount counts only those.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).flatMap { textsOf(list.getChildAt(it)) }
    }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** The row of the message with this id on the freshly laid-out list; null while it is not on screen. */
    fun row(messageId: String): View? {
        // Called for its layout pass, so the view holders match what the adapter holds now.
        texts()
        return list.findViewHolderForAdapterPosition(fragment.chatAdapter!!.positionOf(messageId))?.itemView
    }

    /** Where on the screen (from the top) the row showing the text is; -1 while none shows it. */
    fun top(text: String): Int {
        texts()
        // The list is laid out from 0, so a row's top within it is its distance from the top of
        // the screen. Children stand in layout order and the first match wins.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row -> textsOf(row).any { it.contains(text) } }?.top ?: -1
    }

    /** Types the text into the message box and taps send. */
    fun send(text: String) {
        type(text)
        activity.findViewById<View>(R.id.chat_send).performClick()
        // The condition is already true: the wait is here for its idling, so work the click posted
        // has run before the next step.
        Sdk.await { true }
    }

    fun type(text: String) {
        activity.findViewById<EditText>(R.id.chat_message_input).setText(text)
        Sdk.await { true }
    }

    val input: String get() = activity.findViewById<EditText>(R.id.chat_message_input).text.toString()

    val title: String get() = activity.supportActionBar?.title.toString()

    companion object {
        private val context get() = RuntimeEnvironment.getApplication()

        /** The stand-in with its departments (given, or one available one) and a started SDK. */
        fun start(vararg departments: String = arrayOf("Sales")): StubServer {
            // Frames come only as the clock moves, so the typing pulse, which starts itself again, cannot hold the thread.
            ShadowChoreographer.setPaused(true)
            val stub = Stub.server()
            stub.departments.clear()
            departments.forEachIndexed { i, name -> stub.departments.add("d${i + 1}", name, true) }
            return Sdk.start()
        }

        /** Takes the departments start added off the stand-in again: the other tests share it. */
        fun finish() = Stub.server().departments.clear()

        fun open(chatId: String, question: String? = null): ChatScreen = ChatScreen(
            Robolectric.buildActivity(ChatActivity::class.java, Intent(context, ChatActivity::class.java).putExtra("chid", chatId)
                .putExtra("mode", "SINGLETASK").apply { question?.let { putExtra("question", it) } }).setup()
        )

        /** A chat the visitor started with the question from the screen: the server's conversation of it. */
        fun started(server: StubServer, question: String): Pair<ChatScreen, MessageEndpoints.Conversation> {
            // Only a conversation started now counts: an earlier test's may have asked the same.
            val earlier = server.messages.conversations().size
            val screen = open("temp_chid", question)
            // Waits for the new conversation before picking it. If more than one asked the same,
            // the newest is taken.
            Sdk.await { server.messages.conversations().drop(earlier).any { it.question == question } }
            val conversation = server.messages.conversations().drop(earlier).last { it.question == question }
            // Until the stored chat carries the conversation's id as its visitor id, lookups by
            // chat id would not match the server's conversation.
            Sdk.await { chat(conversation.chatId)?.visitorId == conversation.id }
            return screen to conversation
        }

        /** The same, and the operator Ann answered it. */
        fun accepted(server: StubServer, question: String): Pair<ChatScreen, MessageEndpoints.Conversation> {
            val (screen, conversation) = started(server, question)
            server.operator.accept(conversation.id, "Ann")
            // Both the state and the sync are awaited, so the stored chat is final before the
            // screen is checked.
            Sdk.await { chat(conversation.chatId)?.status == 2 && chat(conversation.chatId)?.isSynced == true }
            // The screen takes the chat's new state in its turn: only an open chat's answers are sent.
            Sdk.await { screen.fragment.salesIQChat?.status == 2 }
            return screen to conversation
        }

        fun chat(chatId: String): Chat? = ChatSession.getChat(chatId)

        fun messages(chatId: String): List<Message> = runBlocking {
            // A result without data reads as no messages.
            MessagesRepositoryImpl.getInstance(context).getMessagesList("", chatId).data.orEmpty()
        }

        /** The texts a view shows, with those of the views in it. */
        fun textsOf(view: View): List<String> {
            val texts = ArrayList<String>()
            fun collect(view: View) {
                // Only visible text views count, but the walk goes on into hidden groups, so a
                // visible label inside a gone parent is still collected.
                if (view is TextView && view.visibility == View.VISIBLE) texts.add(view.text.toString())
                if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
            }
            collect(view)
            return texts
        }

        /** The text views in a view. */
        fun textViewsOf(view: View): List<TextView> = (view as? TextView)?.let { listOf(it) }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { textViewsOf(group.getChildAt(it)) } }.orEmpty()

        /** The text field of a dialog's own view. */
        fun editTextOf(dialog: AlertDialog): EditText = find(dialog.window!!.decorView) { it is EditText } as EditText

        /** The first view, depth first, that passes the test; null when none does. */
        fun find(view: View, test: (View) -> Boolean): View? = if (test(view)) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), test) } }

        /** The dialog on screen (AppCompat's), once one shows. */
        fun dialog(): AlertDialog {
            Sdk.await { ShadowDialog.getLatestDialog()?.isShowing == true }
            // The cast fails for a platform dialog that is not AppCompat's.
            return ShadowDialog.getLatestDialog() as AlertDialog
        }

    }
}
