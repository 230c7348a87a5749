package app.chat2

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import app.chat2.ChatScreen.Companion.find
import app.chat2.ChatScreen.Companion.open
import app.chat3.ChatPrefs
import app.chat3.ChatSession
import app.livechat.R
import com.google.gson.JsonParser
import dialog.FormDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.StubServer
import support.Sdk
import support.Stub

/** The app's form, asked in the chat screen before the chat starts (a skippable question skipped), and its answers on the server. */
@RunWith(RobolectricTestRunner::class)
class ChatFormTest {
    private lateinit var server: StubServer

    @After
    fun tearDown() {
        // Cleared along with the stored form and question, so none carries into the next test.
        Stub.server().chats.visitorForms.clear()
        ChatPrefs.setConversationField(null)
        ChatPrefs.setVisitorForm(null)
        ChatScreen.finish()
    }

    /** The stand-in with the app's form (its JSON), and the chat screen once it has fetched the form. */
    private fun screenWithForm(form: String, vararg departments: String = arrayOf("Sales")): ChatScreen {
        // Set on the stub server before the screen starts, so the screen's fetch returns it.
        Stub.server().chats.visitorForms[Sdk.SCREEN_NAME] = JsonParser.parseString(form).asJsonObject
        server = ChatScreen.start(*departments)
        // Counted before opening, so the wait below is for this screen's own fetch.
        val fetches = server.requests.count { it.endsWith("/fetchvisitorconfigurations.ls") }
        val screen = open("temp_chid")
        Sdk.await { server.requests.count { it.endsWith("/fetchvisitorconfigurations.ls") } > fetches }
        // The fetch alone is not enough; the form must also be stored, as a question or a visitor
        // form.
        Sdk.await { ChatPrefs.getConversationField() != null || ChatPrefs.getVisitorForm() != null }
        return screen
    }

    /** The conversation the visitor's question started, once there is one. */
    private fun conversationOf(question: String) = Sdk.await { server.messages.conversations().any { it.question == question } }
        .let { server.messages.conversations().last { it.question == question } }

    /** Types the answer into the field row of the form's question, and sends it with the keyboard. */
    private fun answerInItsRow(screen: ChatScreen, answer: String) {
        val field = viewOnList(screen, R.id.nameFieldInput) as EditText
        field.setText(answer)
        // Sent with the keyboard's send action, not the send button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        Sdk.await { screen.shows(answer) }
    }

    /** The view with this id on the list just laid out (rows are bound again as messages come), once there is one. */
    private fun viewOnList(screen: ChatScreen, id: Int): View {
        Sdk.await { screen.texts().isNotEmpty() && screen.list.findViewById<View>(id)?.isShown == true }
        screen.texts()
        // Looked up again after the wait; if the row was bound again in between, it waits once
        // more.
        return screen.list.findViewById<View>(id)?.takeIf { it.isShown } ?: viewOnList(screen, id)
    }

    /**
     * Counts the chat starts the server got; a form answer must not add one.
     */
    private val starts get() = server.requests.count { it == "POST /visitor/v2/${Sdk.SCREEN_NAME}/conversations" }

    @Test
    fun conversationFormIsAskedAndItsAnswersStartTheChat() {
        val screen = screenWithForm("""{"form_type": "conversation", "dname": "Zia", "msglist": [
            {"msg": "Your name?", "input": {"field": {"key": "visitor_name"}}},
            {"msg": "Your email?", "meta": {"field_name": "visitor_email"}}]}""")
        // Counted after the fetch, so only this question's start counts.
        val before = starts

        screen.send("Is the shop open today?")
        Sdk.await { screen.shows("Your name?") }
        // The form holds back the chat: nothing starts before the last answer.
        assertEquals(before, starts)
        answerInItsRow(screen, "Ann Lee")
        Sdk.await { screen.shows("Your email?") }
        assertEquals(before, starts)
        // The last answer goes through the ordinary send box.
        screen.send("ann@example.com")

        val conversation = conversationOf("Is the shop open today?")
        // Answers reach the server in the form's order and set the visitor's name and email.
        assertEquals(listOf("Ann Lee", "ann@example.com"), conversation.formAnswers)
        assertEquals("Ann Lee", ChatSession.getVisitorName())
        assertEquals("ann@example.com", ChatSession.getVisitorEmail())
        assertEquals(before + 1, starts)
    }

    @Test
    fun skippableQuestionIsSkippedWithItsSkip() {
        val screen = screenWithForm("""{"form_type": "conversation", "msglist": [
            {"msg": "Your name?", "input": {"field": {"key": "visitor_name"}}, "meta": {"skippable": true}},
            {"msg": "Your email?", "meta": {"field_name": "visitor_email"}}]}""")
        val skip = screen.activity.findViewById<View>(R.id.chat_skip)

        screen.send("My kettle leaks")
        Sdk.await { screen.shows("Your name?") && skip.isShown }
        skip.performClick()
        Sdk.await { screen.shows("Your email?") }
        // A skipped answer shows, and is sent, as "-".
        assertTrue(screen.texts().contains("-"))
        // Skip is offered only while the skippable question waits.
        assertFalse(skip.isShown)
        screen.send("ann@shop.test")

        assertEquals(listOf("-", "ann@shop.test"), conversationOf("My kettle leaks").formAnswers)
    }

    @Test
    fun visitorFormIsAnsweredInItsInlineFormsDialog() {
        val screen = screenWithForm("""{"form_type": "general", "title": "Before we start", "msglist": [
            {"msg": "Your phone?", "meta": {"field_name": "visitor_phone"}}]}""")

        screen.send("Can you call me back?")
        Sdk.await { screen.shows("Before we start") }
        // The button on the form's row opens the form dialog.
        viewOnList(screen, R.id.attachmentButton).performClick()
        val activity: FragmentActivity = screen.activity
        Sdk.await { activity.supportFragmentManager.fragments.any { it is FormDialogFragment && it.view != null } }
        val form = activity.supportFragmentManager.fragments.first { it is FormDialogFragment }.requireView()
        val input = find(form) { it is EditText } as EditText
        // The field's question shows as its hint.
        assertEquals("Your phone?", input.hint.toString())
        input.setText("555 0101")
        form.findViewById<View>(R.id.confirm_button).performClick()

        assertEquals(listOf("555 0101"), conversationOf("Can you call me back?").formAnswers)
    }

    @Test
    fun departmentQuestionIsAnsweredByTheOnlyDepartment() {
        // The department question has no text; with one department it is answered by that
        // department's name.
        val screen = screenWithForm("""{"form_type": "conversation", "msglist": [
            {"msg": "Your name?", "meta": {"field_name": "visitor_name"}},
            {"msg": "", "meta": {"campaign": {"type": "department"}}}]}""", "Support")

        screen.send("Where is my parcel?")
        Sdk.await { screen.shows("Your name?") }
        answerInItsRow(screen, "Bo")

        val conversation = conversationOf("Where is my parcel?")
        assertEquals(listOf("Bo", "Support"), conversation.formAnswers)
        // Support, the only department, is "d1".
        assertEquals("d1", conversation.departmentId)
    }

    @Test
    fun emptyFormStartsTheChatAtOnce() {
        val screen = screenWithForm("""{"form_type": "conversation", "msglist": [{"msg": "Your name?", "meta": {"field_name": "visitor_name"}}]}""")
        // The server now returns an empty form on the next fetch.
        Stub.server().chats.visitorForms[Sdk.SCREEN_NAME] = com.google.gson.JsonObject()
        // The first screen is destroyed so that the next open fetches again.
        screen.controller.pause().stop().destroy()
        val fetches = server.requests.count { it.endsWith("/fetchvisitorconfigurations.ls") }
        val again = open("temp_chid")
        // isFormEmpty is awaited so that the send below meets the empty form, not the earlier one.
        Sdk.await { server.requests.count { it.endsWith("/fetchvisitorconfigurations.ls") } > fetches && ChatPrefs.isFormEmpty() }

        again.send("Just a quick one")
        // With no answers, the chat starts with the question alone.
        assertEquals(emptyList<String>(), conversationOf("Just a quick one").formAnswers)
    }
}
