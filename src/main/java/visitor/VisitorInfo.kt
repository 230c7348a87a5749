package visitor

import android.app.Application
import app.chat3.ChatSession
import app.prefs.AppPreferences

/** The visitor as the SDK's preferences know them: server ids, portal, and the details the visitor gave. */
class VisitorInfo private constructor() {

    /**
     * Each value is null when there are no preferences or no value stored under the key.
     */
    private fun pref(key: String): String? = AppPreferences.getPreferences()?.getString(key, null)

    fun getScreenName(): String? = ChatSession.getScreenName()

    fun getVisitorId(): String? = ChatSession.getVisitorId()

    fun getAccessToken(): String? = ChatSession.getAccessKey()

    /** The id this device's visitor has in messages ("avuid"). */
    fun getUniqueId(): String? = pref("avuid")

    fun getDisplayName(): String? = pref("livechatname")

    fun getEmail(): String? = pref("livechatemail")

    fun getPhone(): String? = pref("livechatphone")

    fun getZldt(): String? = pref("zldt")

    companion object {
        private val instance = VisitorInfo()

        // Every call returns the one shared instance; the application passed in is not used.
        @JvmStatic
        fun getInstance(application: Application): VisitorInfo = instance
    }
}
