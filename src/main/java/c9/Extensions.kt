/*
 * Null-tolerant helpers: null is never greater; a null Long takes the default.
 */
package c9

fun Number?.isGreaterThan(value: Int): Boolean = this != null && toLong() > value

fun Long?.orDefault(default: Long): Long = this ?: default
