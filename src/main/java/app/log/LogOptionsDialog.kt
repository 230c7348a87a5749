/*
 * Builds a confirmation dialog that shows the gathered log lines in a scrolling text view. Call
 * setItems before show. The single listener receives both the send and the cancel button and tells
 * them apart by its which argument.
 */
package app.log

import android.app.Activity
import android.content.DialogInterface
import android.widget.ScrollView
import android.widget.TextView
import app.livechat.R
import app.prefs.AppPreferences
import dialogs.DialogUtils

/** Asks the visitor whether to send the app's logs, which the operator asked for, showing the log lines it would send. */
class LogOptionsDialog(private val activity: Activity?, private val listener: DialogInterface.OnClickListener) {
    private var items: List<String> = emptyList()

    fun setItems(items: List<String>): LogOptionsDialog {
        this.items = items
        return this
    }

    fun show() {
        val activity = activity ?: return
        val padding = AppPreferences.dpToPx(16f)
        val lines = TextView(activity).apply {
            setPadding(padding, padding, padding, padding)
            // Items are joined with no separator, so each line must carry its own line break to
            // show on a row of its own.
            text = items.joinToString("")
        }
        DialogUtils.createBuilder(activity)
            .setTitle(R.string.log_request_title)
            .setView(ScrollView(activity).apply { addView(lines) })
            .setPositiveButton(R.string.log_request_send, listener)
            .setNegativeButton(R.string.log_request_cancel, listener)
            .show()
    }
}
