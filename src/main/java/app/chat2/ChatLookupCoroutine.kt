/*
 * Fetches a chat for the given id through ChatSession.findChatById.
 */
package app.chat2

import app.chat3.ChatSession
import app.state.Chat

internal fun lookupChat(
    chatId: String?
): Chat? {
    return ChatSession.findChatById(chatId)
}
