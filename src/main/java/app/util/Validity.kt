package app.util

/** Whether the value is usable (see StreamUtils.isValid). */
fun Any?.isValid(): Boolean = StreamUtils.isValid(this)
