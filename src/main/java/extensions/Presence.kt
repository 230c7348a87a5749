package extensions

import app.util.StreamUtils

/** Whether the value is there (see StreamUtils.isPresent). */
fun isPresent(value: Any?): Boolean = StreamUtils.isPresent(value)
