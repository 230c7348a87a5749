package app.livechat

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.prefs.AppPreferences

/** The SDK's in-app notifications of new messages, one per chat, shown while in-app notifications are on. */
object NotificationHelper {
    private const val CHANNEL = "livechat_messages"

    /**
     * Shows the message of the chat (chid) from the sender, under the chat's title, with the visitor's unread count,
     * unless the host app turned in-app notifications off (SalesIQ.PushSettings.disableInApp).
     */
    @JvmStatic
    fun sendNotification(application: Application?, chid: String?, title: String?, sender: String, message: String, unreadCount: String) {
        // Missing preferences count as on. Only an explicit false stops the notification.
        if (application == null || AppPreferences.getPreferences()?.getBoolean("enableinapp", true) == false) return
        // From API 26 a notification on an uncreated channel is not shown. Creating an existing
        // channel again does nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            application.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL, "Chat messages", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Icon order: the stored "ic_launcher", then the app's icon, then a platform chat icon. 0
        // means unset.
        val icon = AppPreferences.getPreferences()?.getInt("ic_launcher", 0)?.takeIf { it != 0 }
            ?: application.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_action_chat
        val notification = NotificationCompat.Builder(application, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(sender)
            .setContentText(message)
            .setSubText(title)
            .setNumber(unreadCount.toIntOrNull() ?: 0)
            .setAutoCancel(true)
            .build()
        // Tag is the chat id and id is 0, so a newer message replaces that chat's notification. A
        // null chid shares the empty tag.
        NotificationManagerCompat.from(application).notify(chid ?: "", 0, notification)
    }
}
