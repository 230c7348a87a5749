package images

import android.net.Uri

/** The address of an image a message names. */
class FileUrlResolver private constructor() {

    /**
     * Null in, null out; any other text is parsed as given, unchecked.
     */
    fun resolve(path: String?): Uri? = path?.let { Uri.parse(it) }

    companion object {
        private val instance = FileUrlResolver()

        @JvmStatic
        fun getInstance(): FileUrlResolver = instance
    }
}
