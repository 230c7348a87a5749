package app.util

import app.extensions.toLongOrDefault
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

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
        // A map is not a Collection, so it becomes a list of one.
        null -> null
        is List<*> -> value
        is Collection<*> -> ArrayList(value)
        is Array<*> -> value.asList()
        else -> listOf(value)
    }

    /** Whether the text holds something other than blanks and is not the text "null". */
    @JvmStatic
    fun isValid(text: String?): Boolean = !text.isNullOrBlank() && text.trim() != "null"

    /**
     * The contract lets Kotlin callers treat value as non-null after a true result.
     */
    @OptIn(ExperimentalContracts::class)
    @JvmStatic
    fun isNotNull(value: Any?): Boolean {
        contract { returns(true) implies (value != null) }
        return value != null
    }

    @JvmStatic
    fun isNull(value: Any?): Boolean = value == null

    @JvmStatic
    fun orEmpty(text: String?): String = text ?: ""

    /** A number, or a text holding one, as a Long; the default when missing or unreadable. */
    @JvmStatic
    fun toLong(value: Any?, default: Long): Long = value.toLongOrDefault(default)

    // The chat screen's checks

    @JvmStatic
    fun readStream(stream: InputStream?): String = readString(stream)

    /** Whether the value is there: not null, and for a text or a collection not empty. */
    @OptIn(ExperimentalContracts::class)
    @JvmStatic
    fun isPresent(value: Any?): Boolean {
        contract { returns(true) implies (value != null) }
        // A blank text such as " " is present; only an empty one is not, unlike isValid.
        return when (value) {
            null -> false
            is CharSequence -> value.isNotEmpty()
            is Collection<*> -> value.isNotEmpty()
            else -> true
        }
    }

    /**
     * Same result and contract as isPresent.
     */
    @OptIn(ExperimentalContracts::class)
    @JvmStatic
    fun isNotEmpty(value: Any?): Boolean {
        contract { returns(true) implies (value != null) }
        return isPresent(value)
    }

    /**
     * True for null, "" and empty collections; an empty array counts as present, so false.
     */
    @JvmStatic
    fun isEmpty(value: Any?): Boolean = !isPresent(value)

    /** Whether the value is usable: a valid text (see isValid(String)), or any other value that is not null. */
    @OptIn(ExperimentalContracts::class)
    @JvmStatic
    fun isValid(value: Any?): Boolean {
        contract { returns(true) implies (value != null) }
        // Null takes the String branch, since null is String?, and so gives false.
        return if (value is String?) isValid(value as String?) else value != null
    }

    /** Whether the file is there and is a file. */
    @JvmStatic
    fun isValidFile(file: File?): Boolean = file != null && file.isFile

    /**
     * Only null is replaced by the default.
     */
    @JvmStatic
    fun <T> orDefault(value: T?, default: T): T = value ?: default

    /** A text holding a number as that number; the default when it holds none. */
    @JvmStatic
    fun orDefault(value: String?, default: Long): Long = parseLong(value) ?: default

    /** A text holding a number as a Long; null when it holds none. */
    @JvmStatic
    fun parseLong(text: String?): Long? = text?.trim()?.toLongOrNull()

    /** A message's text as the title shows it: its lines joined, its blanks trimmed. */
    @JvmStatic
    fun toDisplayText(text: String): String = text.replace('\n', ' ').trim()

    /** A new unique id for a message. */
    @JvmStatic
    fun generateId(): String = UUID.randomUUID().toString()
}
