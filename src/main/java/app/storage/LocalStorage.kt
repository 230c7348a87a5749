package app.storage

import android.content.Context
import android.content.SharedPreferences
import app.prefs.AppPreferences

/** The SDK's storage on the device that is not the database: its preferences file. */
class LocalStorage private constructor() {

    /**
     * Read from AppPreferences on each access; may be null.
     */
    val preferences: SharedPreferences?
        get() = AppPreferences.getPreferences()

    companion object {
        private val instance = LocalStorage()

        // The context is not used; every caller gets the same instance.
        @JvmStatic
        fun getInstance(context: Context): LocalStorage = instance
    }
}
