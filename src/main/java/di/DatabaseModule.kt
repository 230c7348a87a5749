package di

import database.AppDatabase

/** Hands out the SDK's local message store, made on first use. */
object DatabaseModule {
    /**
     * Built on the first read of the value; Kotlin's default lazy is synchronized, so only one
     * store is made.
     */
    private val database = lazy { AppDatabase() }

    @JvmStatic
    fun getDatabase(): Lazy<AppDatabase> = database
}
