/*
 * Redraws the view model's current messages, if present, then finishes the chat session either
 * way.
 */
package app.chat2

internal class ViewModelRefresh(
    private val chatFragment: ChatFragment
) {
    suspend fun invokeSuspend() {
        val messages = chatFragment.chatViewModel.messagesState.value
        messages?.let {
            chatFragment.updateMessages(it, true)
        }
        chatFragment.finishChatSession()
    }
}
