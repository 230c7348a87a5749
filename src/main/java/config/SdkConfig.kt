package config

import android.content.pm.PackageManager
import com.zoho.livechat.android.provider.MobilistenInitProvider

/** What the device lets the SDK do. */
object SdkConfig {

    /** Whether the device has no camera, so the attach dialog offers none. */
    val isCameraRestricted: Boolean
        get() = MobilistenInitProvider.getAppContext()?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) != true
}
