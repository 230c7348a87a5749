package utils

import com.google.gson.Gson

/**
 * True only for null; callable on a null receiver since it extends Any?.
 */
fun Any?.isNull(): Boolean = this == null

/** The JSON text as an object of the class, or null when the text is null or does not parse. */
fun <T> Gson.fromJsonSafely(json: String?, type: Class<T>): T? = runCatching { fromJson(json, type) }.getOrNull()
