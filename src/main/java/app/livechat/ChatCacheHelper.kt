package app.livechat

import android.content.Context
import app.chat3.ChatCacheDir

/** The chat screen's cached files. */
object ChatCacheHelper {

    /** Deletes the files cached for the chats. */
    @JvmStatic
    fun clear(context: Context?) {
        context ?: return
        // Only the directory's contents are deleted. listFiles is null when the directory does not
        // exist.
        ChatCacheDir(context).cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
