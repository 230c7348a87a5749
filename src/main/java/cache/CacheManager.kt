package cache

import app.chat3.ChatCacheDir
import com.zoho.livechat.android.provider.MobilistenInitProvider

/** The SDK's file cache as a whole: cleared when the visitor's session ends. */
object CacheManager {

    /** Deletes every file the SDK cached (downloads, attachments). */
    fun clear() {
        // Without an app context nothing is deleted.
        val context = MobilistenInitProvider.getAppContext() ?: return
        // The folder itself stays; only what it holds is deleted.
        ChatCacheDir(context).cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
