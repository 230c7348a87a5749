package app.ui

import android.graphics.Typeface
import app.prefs.AppPreferences

/** The SDK's font and sizes, for views the chat screen builds in code. */
object UiUtils {

    /**
     * Read from AppPreferences on each access, so a later font change shows.
     */
    val typeface: Typeface
        get() = AppPreferences.getTypeface()

    fun dpToPx(dp: Float): Int = AppPreferences.dpToPx(dp)
}
