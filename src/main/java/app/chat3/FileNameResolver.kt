package app.chat3

import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File

/** Where the SDK keeps the files of chat messages: under its cache folder, by name. */
object FileNameResolver {

    /** The file for a stored name, its folders made. */
    fun getFile(name: String): File =
        File(ChatCacheDir(MobilistenInitProvider.getAppContext()).cacheDir, name).also { it.parentFile?.mkdirs() }

    /** The stored name of a message's file: its own name in a folder of its own (the tag, e.g. the message id). */
    fun resolve(fileName: String?, tag: Any?): String = "$tag/$fileName"

    fun resolveFileName(fileName: String?, tag: Any?): String = resolve(fileName, tag)
}
