package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import androidx.appcompat.app.AlertDialog as CompatAlertDialog
import app.livechat.R

/**
 * Builders and alerts for the SDK's dialogs.
 */
object DialogUtils {

    /** Shows the message in an alert with one button that closes it. */
    @JvmStatic
    fun showAlert(activity: Activity, message: String, positiveButtonText: String) {
        // This is the platform AlertDialog, not the themed compat one.
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton(positiveButtonText) { dialog, _ -> dialog.dismiss() }.show()
    }

    /** The theme of the SDK's dialogs. */
    @JvmStatic
    fun getDialogTheme(): Int = R.style.Theme_LiveChat_Dialog

    /** A builder of a dialog in the SDK's dialog theme, over the screen's context. */
    @JvmStatic
    fun createBuilder(context: Context): CompatAlertDialog.Builder = CompatAlertDialog.Builder(context, getDialogTheme())

    /**
     * Each of the builders below differs from createBuilder in name only.
     */
    @JvmStatic
    fun createAlertDialogBuilder(context: Context): CompatAlertDialog.Builder = createBuilder(context)

    @JvmStatic
    fun getBuilder(context: Context): CompatAlertDialog.Builder = createBuilder(context)

    @JvmStatic
    fun createDialogBuilder(context: Context): CompatAlertDialog.Builder = createBuilder(context)

    @JvmStatic
    fun newBuilder(context: Context): CompatAlertDialog.Builder = createBuilder(context)
}
