package utils

import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.Locale

/** Facts of the device: its layout direction, the names of its files. */
object DeviceUtil {

    /**
     * Follows the default locale's direction, not the direction set on a view or the app.
     */
    fun isRtl(): Boolean = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL

    object FileInfo {
        /** The file's name as the device shows it; its last path part for a file on disk. */
        fun getDisplayName(uri: Uri?): String? {
            uri ?: return null
            if (uri.scheme == "content") {
                // With no app context, or a query that finds no row, the name falls back to the
                // URI's last path part.
                MobilistenInitProvider.getAppContext()?.contentResolver?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) return it.getString(0) }
            }
            return uri.lastPathSegment
        }
    }
}
