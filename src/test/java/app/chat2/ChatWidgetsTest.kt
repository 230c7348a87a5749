package app.chat2

import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.livechat.IdRes
import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import support.Sdk
import app.chat2.ChatScreen.Companion.accepted
import app.chat2.ChatScreen.Companion.find
import app.chat2.ChatScreen.Companion.textsOf

/** A bot's widget is answered from its row, and the answer reaches the server. */
@RunWith(RobolectricTestRunner::class)
class ChatWidgetsTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = ChatScreen.start()
    }

    @After
    fun tearDown() = ChatScreen.finish()

    /** The row of the list that shows the text, once one does. */
    private fun row(screen: ChatScreen, text: String): View {
        // The row is looked up inside the wait, because a later layout may bind another message to
        // the same view.
        var row: View? = null
        Sdk.await {
            screen.texts()
            // Exact match of one text, not a part of it.
            row = (0 until screen.list.childCount).map { screen.list.getChildAt(it) }.firstOrNull { textsOf(it).contains(text) }
            row != null
        }
        return row!!
    }

    @Test
    fun starRatingIsAnsweredWithTheStarsTapped() {
        val (screen, conversation) = accepted(server, "I got my order")

        server.operator.sendWidget(conversation.id, "Bot", "star-rating", "How did we do?", emptyMap())
        // Tapping the fourth star answers "4".
        row(screen, "How did we do?").findViewById<View>(IdRes.starRow4).performClick()

        // The answer is the number of stars, as its text and its value.
        Sdk.await { conversation.messages.any { it.senderType == "visitor" && it.text == "4" } }
    }

    @Test
    fun slidersAreAnsweredWithTheirValues() {
        val (screen, conversation) = accepted(server, "I need a laptop")

        // A slider sends the one value its thumb was moved to.
        server.operator.sendWidget(conversation.id, "Bot", "slider", "How many?", mapOf("slider_data" to listOf("1", "2", "3", "4", "5")))
        val slider = row(screen, "How many?")
        val bar = find(slider) { it is RangeSeekBar }!!
        // Touching at the bar's full width puts the thumb at its right end, the last value "5".
        val x = bar.width.toFloat()
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1f, 0))
        // Down and up at the same spot, with no move between.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1f, 0))
        slider.findViewById<View>(IdRes.confirm_button).performClick()
        Sdk.await { conversation.messages.any { it.senderType == "visitor" && it.text == "5" } }

        // A range is answered as its lower and upper ends (untouched, the whole range).
        server.operator.sendWidget(conversation.id, "Bot", "range-slider", "Your budget?", mapOf("slider_data" to listOf("100", "200", "300")))
        // Confirmed untouched, the range is sent whole: "100 - 300".
        row(screen, "Your budget?").findViewById<View>(IdRes.confirm_button).performClick()
        Sdk.await { conversation.messages.any { it.senderType == "visitor" && it.text == "100 - 300" } }
    }

    @Test
    fun multiSelectSendsTheTagsLeftChosen() {
        val (screen, conversation) = accepted(server, "I want a shirt")

        server.operator.sendWidget(conversation.id, "Bot", "multiple-select", "Which colours?", mapOf("selection_options" to listOf("Red", "Green", "Blue")))
        val row = row(screen, "Which colours?")
        fun tag(text: String) = find(row) { it is TextView && it.text.toString() == text }!!.performClick()
        // Green, tapped twice, is let go, leaving "Red, Blue".
        tag("Red"); tag("Blue"); tag("Green"); tag("Green")
        row.findViewById<View>(IdRes.multi_select_selector).performClick()

        // A second tap lets a tag go; the chosen ones go in the order they were picked.
        Sdk.await { conversation.messages.any { it.senderType == "visitor" && it.text == "Red, Blue" } }
    }

    @Test
    fun fieldsAreAnsweredWithWhatIsTypedOnSend() {
        val (screen, conversation) = accepted(server, "Call me back")
        fun answer(type: String, question: String, typed: String) {
            server.operator.sendWidget(conversation.id, "Bot", type, question, emptyMap())
            val field = find(row(screen, question)) { it is EditText } as EditText
            field.setText(typed)
            // The keyboard's send action answers the field without a button.
            field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        }

        answer("name", "Your name?", "Ann")
        Sdk.await { conversation.messages.any { it.senderType == "visitor" && it.text == "Ann" } }
        // A phone number goes after its country code.
        answer("tel", "Your number?", "5550100")
        // 5550100 is sent as "+1 5550100".
        Sdk.await { conversation.messages.any { it.senderType == "visitor" && it.text == "+1 5550100" } }
    }
}
