/*
 * Resolves a chat from a department id, passed unchanged to ChatSession.getChatById.
 */
package app.chat2

import app.chat3.ChatSession
import app.state.Chat

internal fun lookupDepartmentChat(
    departmentId: String?
): Chat? {
    return ChatSession.getChatById(departmentId)
}
