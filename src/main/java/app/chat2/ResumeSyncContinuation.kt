/*
 * Marks the fragment's chat as read. It queries the messages content URI, clears the chat cache,
 * sets the chat's unread count to 0, deletes a question for its chat id, and refreshes the badge
 * from the global unread count; the fragment's chat must be set.
 */
package app.chat2

import app.chat3.ChatSession
import app.livechat.ChatCacheHelper
import app.livechat.SalesIQ
import com.zoho.livechat.android.provider.Contracts
import com.zoho.livechat.android.provider.ChatProvider

internal class ResumeSyncContinuation(
    private val chatFragment: ChatFragment
) {
    suspend fun invokeSuspend() {
        SalesIQ.getApplicationManager()?.getContext()?.contentResolver?.let { contentResolver ->
            ChatProvider.query(contentResolver, Contracts.Messages.CONTENT_URI, null, null)
        }
        ChatCacheHelper.clear(chatFragment.context)
        chatFragment.salesIQChat?.setUnreadCount(0)
        chatFragment.chatViewModel.deleteQuestion(chatFragment.salesIQChat!!.chid, 0)
        ChatSession.updateBadgeCount(SalesIQ.PushSettings.getUnreadCount())
    }
}
