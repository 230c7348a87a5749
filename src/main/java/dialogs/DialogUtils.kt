package dialogs

import android.app.Activity
import android.app.AlertDialog

object DialogUtils {

    /** Shows the message in an alert with one button that closes it. */
    @JvmStatic
    fun showAlert(activity: Activity, message: String, positiveButtonText: String) {
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton(positiveButtonText) { dialog, _ -> dialog.dismiss() }.show()
    }
}
