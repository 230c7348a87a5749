/*
 * Looks up a chat by a string id through ChatSession.getChatById.
 */
package app.chat2

import app.chat3.ChatSession
import app.state.Chat

internal fun lookupChatByString(
    chatId: String?
): Chat? {
    return ChatSession.getChatById(chatId)
}
