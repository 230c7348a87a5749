/*
 * Pushes a non-null message list into the fragment, then finishes the chat session; a null list
 * does nothing.
 */
package app.chat2

import app.chat.Message

internal class MessageListCollector(
    private val chatFragment: ChatFragment
) {
    suspend fun invokeSuspend(messages: List<Message>?) {
        messages?.let {
            chatFragment.updateMessages(it)
            chatFragment.finishChatSession()
        }
    }
}
