/*
 * Collects batches of message progress and asks the fragment's adapter to refresh just the
 * progress of each listed message that the adapter currently holds.
 */
package app.chat2

import app.chat.ChatMessageItem
import kotlinx.coroutines.flow.FlowCollector

internal class MessageProgressCollector(
    private val chatFragment: ChatFragment
) : FlowCollector<List<ChatMessageItem>> {
    override suspend fun emit(value: List<ChatMessageItem>) {
        value.let { messages ->
            messages.forEach { message ->
                val position = chatFragment.chatAdapter?.positionOf(message.id) ?: -1
                // A message the adapter does not hold, or a missing adapter, yields -1 and is
                // skipped; the payload holds the progress type, message id and progress value, in
                // that order.
                if (position != -1) {
                    chatFragment.chatAdapter?.notifyItemChanged(
                        position,
                        listOf(
                            FormService.PayloadType.Progress,
                            message.id,
                            message.progress
                        )
                    )
                }
            }
        }
    }
}
