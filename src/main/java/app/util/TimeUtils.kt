package app.util

import app.prefs.AppPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Clock and time-label helpers shared by the SDK. */
object TimeUtils {

    /** The device's clock in milliseconds. */
    @JvmStatic
    fun getCurrentTime(): Long = System.currentTimeMillis()

    /** The server's clock in milliseconds: the device's clock less the offset measured at login ("stime"). */
    @JvmStatic
    fun getServerTime(): Long =
        getCurrentTime() - (AppPreferences.getPreferences()?.getString("stime", null)?.toLongOrNull() ?: 0L)

    /** The time of day of [time] (milliseconds), e.g. "09:41 AM"; null for a time that was never set. */
    @JvmStatic
    fun formatTime(time: Long?): String? =
        if (time == null || time <= 0) null else SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(time))

    /**
     * Handed out as is: every caller reads and changes this one map.
     */
    private val marks = HashMap<String, Any?>()

    /** Named moments of the session (e.g. "disconnect_uts", when the connection last dropped). */
    @JvmStatic
    fun getInstance(): MutableMap<String, Any?> = marks

    // The chat screen's clock and its waits for the real-time connection

    @JvmStatic
    fun currentTime(): Long = getCurrentTime()

    @JvmStatic
    fun now(): Long = getCurrentTime()

    @JvmStatic
    fun nowMillis(): Long = getCurrentTime()

    private val pending = ArrayList<Thread>()

    /** Readies the queue of work that waits for the real-time connection. */
    @JvmStatic
    fun prepare() {
        // Connects only when not already connected; the queue itself is left as it is.
        if (app.pex.PexManager.getState() != app.pex.PexManager.ConnectionState.CONNECTED) reconnect()
    }

    /** Keeps the work until the real-time connection is up (runPending). */
    @JvmStatic
    @Synchronized
    fun addTask(task: Thread) {
        // Each thread must be new: Thread.start throws for one already started.
        pending.add(task)
    }

    /** The first work that waits for the connection; null for none. */
    @JvmStatic
    @Synchronized
    fun getPendingConnection(): Thread? = pending.firstOrNull()

    /** Starts the work that waited for the connection. */
    @JvmStatic
    @Synchronized
    fun runPending() {
        // Started in the order added, then dropped, so each task starts once.
        pending.forEach { it.start() }
        pending.clear()
    }

    /** Asks the real-time connection to come up again. */
    @JvmStatic
    fun reconnect() = app.pex.PexManager.connect()
}
