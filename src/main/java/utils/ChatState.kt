package utils

import app.chat3.ChatSession
import app.prefs.AppPreferences

/** The new chat's header (who the visitor will talk to) and whether its question waits to be sent. */
object ChatState {

    /** The name a chat's header shows before an operator joins. */
    class Header(val name: String?)

    /** The operator or bot the app's settings name for new chats ("chat_header"); null for none. */
    fun getChatHeader(): Header? = (ChatSession.getConfigData()["chat_header"] as? String)?.let { Header(it) }

    /** The header for visitors who left their details ("lead_header"); null for none. */
    fun getLeadHeader(): Header? = (ChatSession.getConfigData()["lead_header"] as? String)?.let { Header(it) }

    /** Whether the app's settings give new chats an operator of their own. */
    fun hasAssignedAgent(): Boolean = ChatSession.asBoolean(ChatSession.getConfigData()["assigned_agent"])

    /**
     * Stored under "question_pending". apply() writes in the background, and nothing is stored
     * when the preferences are null.
     */
    fun setChatPending(pending: Boolean) {
        AppPreferences.getPreferences()?.edit()?.putBoolean("question_pending", pending)?.apply()
    }
}
