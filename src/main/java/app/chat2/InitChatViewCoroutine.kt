/*
 * Looks up the fragment's current chat by the id that getChatId returns.
 */
package app.chat2

import app.state.Chat
import app.chat3.ChatSession

internal fun ChatFragment.loadInitialChat(): Chat? {
    val chatId = getChatId(this)
    return ChatSession.getChatById(chatId)
}
