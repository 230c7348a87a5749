package app.util

import java.io.InputStream

/** Stream and value helpers shared by the SDK. */
object StreamUtils {

    /** The whole stream as UTF-8 text, closing it; "" for a missing stream. */
    @JvmStatic
    fun readString(stream: InputStream?): String = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""

    /** Whether the text holds something other than blanks and is not the text "null". */
    @JvmStatic
    fun isValid(text: String?): Boolean = !text.isNullOrBlank() && text.trim() != "null"
}
