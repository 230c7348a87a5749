package app.utils

import java.util.Hashtable

/**
 * Hashtable.clone is shallow: the copy shares its keys and values with the table.
 */
object CloneUtils {

    /** A copy of the table: a new table with the same keys and values. */
    @JvmStatic
    fun clone(table: Hashtable<String, Any>): Any = table.clone()
}
