package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Clock and time-label helpers shared by the SDK. */
object TimeUtils {

    /** The time of day of [time] (milliseconds), e.g. "09:41 AM"; null for a time that was never set. */
    @JvmStatic
    fun formatTime(time: Long?): String? =
        if (time == null || time <= 0) null else SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(time))
}
