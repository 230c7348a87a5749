package flags

import app.chat3.ChatSession

/** Flags of the visitor's session. */
object SessionFlags {
    /** Whether the visitor has a session on the server, whose manager hears of the chats that end. */
    val enabled: Boolean
        get() = ChatSession.isSessionActive()
}
