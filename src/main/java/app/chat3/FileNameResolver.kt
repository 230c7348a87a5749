package app.chat3

import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File

/** Where the SDK keeps the files of chat messages: under its cache folder, by name. */
object FileNameResolver {

    /** The file for a stored name, its folders made. */
    fun getFile(name: String): File =
        File(ChatCacheDir(MobilistenInitProvider.getAppContext()).cacheDir, name).also { it.parentFile?.mkdirs() }
}
