/*
 * Finds the fragment's chat by id, falling back to getSalesIQChat when that lookup gives null.
 */
package app.chat2

import app.chat3.ChatSession
import app.state.Chat

internal fun ChatFragment.lookupReceiverChat(): Chat? {
    val chatId = getChatId(this)
    return ChatSession.getChatById(chatId)
        ?: getSalesIQChat(this)
}
