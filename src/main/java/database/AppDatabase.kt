package database

import com.zoho.livechat.android.provider.ChatProvider
import com.zoho.livechat.android.provider.Contracts
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The local message store (table SIQ_MESSAGES of the SDK's database) with the executor its work runs on. */
class AppDatabase internal constructor() {
    /**
     * A single thread runs queries one at a time, in order; as a daemon it does not keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "siq-database").apply { isDaemon = true } }

    fun getQueryExecutor(): Executor = executor

    /** Deletes every stored message; observers of the store hear of it. */
    fun clearTables() {
        // A null selection deletes every row.
        ChatProvider.delete(MobilistenInitProvider.getAppContext()?.contentResolver, Contracts.MessagesContract.CONTENT_URI, null, null)
    }
}
