package app.chat3

import com.zoho.livechat.android.provider.MobilistenInitProvider
import android.net.Uri
import app.chat.Message
import java.io.File
import java.io.InputStream

/** Where the SDK keeps the files of chat messages: under its cache folder, by name. */
object FileNameResolver {

    // The chat screen's files: what the visitor attaches, photographs and records

    /** Where the visitor's own files for the chats are kept (the cache folder). */
    val storageDir: File
        get() = ChatCacheDir(MobilistenInitProvider.getAppContext()).cacheDir

    fun fileFor(name: String): File = getFile(name)

    fun getCacheFile(name: String?): File = getFile(name ?: "file")

    /** A stored name for a file sent at a time: its own name in a folder of that time. */
    fun buildName(name: String?, time: Long?): String = "${time ?: System.currentTimeMillis()}/${name ?: "file"}"

    fun buildUniqueName(name: String?, time: Long?): String = buildName(name, time)

    /** The file's name as the device gives it (see DeviceUtil). */
    fun getFileName(uri: Uri?): String = utils.DeviceUtil.FileInfo.getDisplayName(uri) ?: "file"

    /** Writes the stream to the stored name; null when it cannot be read. */
    fun saveStream(stream: InputStream?, name: String): File? = stream?.let { input ->
        runCatching { getFile(name).also { file -> input.use { i -> file.outputStream().use { i.copyTo(it) } } } }.getOrNull()
    }

    /** Copies the file to the stored name; the stored file, empty when there was nothing to copy. */
    fun copyFile(source: File?, name: String): File {
        val target = getFile(name)
        // Copying onto itself is skipped. A missing source copies nothing, and the target is
        // returned as it stands.
        if (source != null && source.exists() && source != target) source.copyTo(target, overwrite = true)
        return target
    }

    /**
     * Dimension takes height first, then width.
     */
    fun getDimension(width: Int, height: Int): Message.Attachment.Dimension =
        Message.Attachment.Dimension(height.toDouble(), width.toDouble())

    /** The file for a stored name, its folders made. */
    fun getFile(name: String): File =
        File(ChatCacheDir(MobilistenInitProvider.getAppContext()).cacheDir, name).also { it.parentFile?.mkdirs() }

    /** The stored name of a message's file: its own name in a folder of its own (the tag, e.g. the message id). */
    fun resolve(fileName: String?, tag: Any?): String = "$tag/$fileName"

    fun resolveFileName(fileName: String?, tag: Any?): String = resolve(fileName, tag)
}
