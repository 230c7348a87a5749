package app.chat3

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import app.livechat.SalesIQ
import app.prefs.AppPreferences
import dialogs.DialogUtils

/** The chat screen's permissions (storage, camera, microphone): asked for, explained, and remembered when refused. */
object PermissionHelper {

    private fun key(permission: String) = "permission_denied_$permission"

    /** Remembers that the visitor refused the permission for good. */
    @JvmStatic
    fun setPermissionDenied(permission: String) {
        // Without preferences nothing is remembered.
        AppPreferences.getPreferences()?.edit()?.putBoolean(key(permission), true)?.apply()
    }

    @JvmStatic
    fun handlePermissionDenied(permission: String) = setPermissionDenied(permission)

    @JvmStatic
    fun isPermissionDenied(permission: String): Boolean = AppPreferences.getPreferences()?.getBoolean(key(permission), false) == true

    /** Whether Android asks to explain the permission first: the visitor refused it once. */
    @JvmStatic
    fun shouldShowRationale(permission: String): Boolean {
        // With no current activity this gives false, so no explanation is asked for.
        val activity = SalesIQ.getApplicationManager()?.currentActivity ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /** Shows why the permission is needed; its button asks for it (under the request code). */
    @JvmStatic
    fun showPermissionDialog(activity: Activity?, requestCode: Int, message: String?): AlertDialog {
        // Request code 302 asks for the camera, 305 for the microphone, and any other code for
        // reading storage.
        val permission = when (requestCode) {
            302 -> android.Manifest.permission.CAMERA
            305 -> android.Manifest.permission.RECORD_AUDIO
            else -> android.Manifest.permission.READ_EXTERNAL_STORAGE
        }
        // activity must not be null; the dialog is shown on it.
        return DialogUtils.createBuilder(activity!!).setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // The system's request comes only after OK, and its result reaches the activity
                // under requestCode.
                ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            }
            .show()
    }

    @JvmStatic
    fun createPermissionDialog(activity: Activity?, requestCode: Int, message: String?): AlertDialog =
        showPermissionDialog(activity, requestCode, message)
}
