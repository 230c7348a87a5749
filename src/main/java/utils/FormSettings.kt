package utils

import app.chat3.ChatPrefs
import app.state.FormMessage
import app.state.VisitorForm

/** The app's forms for the visitor's chats, as VisitorConfigFetcher loaded them. */
object FormSettings {

    /** The visitor form (its type says how it asks); null until loaded. */
    fun getForm(): VisitorForm? = ChatPrefs.getVisitorForm()

    /** The form question the chat asks now; null when none waits. */
    fun getConversationForm(): FormMessage? = ChatPrefs.getConversationField()
}
