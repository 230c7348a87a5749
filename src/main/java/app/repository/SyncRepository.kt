/*
 * Passes single messages to the app's shared MessagesRepositoryImpl, fixing its sync time and
 * proactive flag.
 */
package app.repository

import app.chat.Message
import chat.messages.data.MessagesRepositoryImpl
import com.zoho.livechat.android.provider.MobilistenInitProvider

/** Stores one message at a time. */
class SyncRepository(private val repository: MessagesRepositoryImpl) {

    constructor() : this(MessagesRepositoryImpl.getInstance(MobilistenInitProvider.application()))

    /**
     * No sync time, so nothing shows as typing first; false marks it not proactive.
     */
    suspend fun syncMessage(message: Message) = repository.syncMessage(message, null, false)
}
