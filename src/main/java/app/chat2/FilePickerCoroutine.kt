/*
 * Opens a chooser for the intent with request code 0, and does nothing when no activity is
 * attached.
 */
package app.chat2

import android.content.Intent

internal fun ChatFragment.openFilePicker(
    intent: Intent
) {
    activity?.apply {
        this@openFilePicker.startActivityForResult(
            Intent.createChooser(intent, "Select a File to Upload"),
            0
        )
    }
}
