package app.util

import app.extensions.toLongOrDefault
import java.io.InputStream

/** Stream and value helpers shared by the SDK. */
object StreamUtils {

    /** The whole stream as UTF-8 text, closing it; "" for a missing stream. */
    @JvmStatic
    fun readString(stream: InputStream?): String = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""

    /**
     * A list-like value as a List: a list as it is, another collection or an array as a list, a single value in a
     * list of one; null for null.
     */
    @JvmStatic
    fun toList(value: Any?): List<Any?>? = when (value) {
        null -> null
        is List<*> -> value
        is Collection<*> -> ArrayList(value)
        is Array<*> -> value.asList()
        else -> listOf(value)
    }

    /** Whether the text holds something other than blanks and is not the text "null". */
    @JvmStatic
    fun isValid(text: String?): Boolean = !text.isNullOrBlank() && text.trim() != "null"

    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value != null

    @JvmStatic
    fun isNull(value: Any?): Boolean = value == null

    @JvmStatic
    fun orEmpty(text: String?): String = text ?: ""

    /** A number, or a text holding one, as a Long; the default when missing or unreadable. */
    @JvmStatic
    fun toLong(value: Any?, default: Long): Long = value.toLongOrDefault(default)

    // The chat screen's links (app/chat2 spans)

    /** Whether the value is there: a context, a stream or a file that is not null, or a text that isValid. */
    @JvmStatic
    fun isValid(value: Any?): Boolean = if (value is String?) isValid(value) else true

    @JvmStatic
    fun isNotEmpty(value: Any?): Boolean = isValid(value)
}
