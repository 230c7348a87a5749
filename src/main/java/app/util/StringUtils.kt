package app.util

/** Checks of the values the chat screen reads. */
object StringUtils {

    /**
     * Same checks as in StreamUtils, without its contracts for Kotlin callers.
     */
    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value != null

    @JvmStatic
    fun isNull(value: Any?): Boolean = value == null

    /** Whether the value is there (see StreamUtils.isPresent). */
    fun Any?.isPresent(): Boolean = StreamUtils.isPresent(this)
}
