package app.extensions

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

@OptIn(ExperimentalContracts::class)
fun Any?.isNotNull(): Boolean {
    // The contract lets the compiler smart-cast the receiver to non-null after a true result.
    contract { returns(true) implies (this@isNotNull != null) }
    return this != null
}

/** A number, or a text holding one, as an Int; 0 when missing or unreadable. */
fun Any?.toIntOrZero(): Int = (this as? Number)?.toInt() ?: this?.toString()?.trim()?.toIntOrNull() ?: 0

/** A number, or a text holding one, as a Long; the default when missing or unreadable. */
fun Any?.toLongOrDefault(default: Long): Long = (this as? Number)?.toLong() ?: this?.toString()?.trim()?.toLongOrNull() ?: default
