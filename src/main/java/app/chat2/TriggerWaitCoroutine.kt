/*
 * After five seconds, clears the previous waiting-chat details by setting them to null.
 */
package app.chat2

import app.conversations.ConversationsUtil
import kotlinx.coroutines.delay

internal suspend fun triggerWait() {
    delay(5000)
    ConversationsUtil.setPreviousWaitingChatDetails(null)
}
