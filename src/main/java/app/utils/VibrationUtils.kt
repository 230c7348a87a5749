package app.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object VibrationUtils {

    /** Vibrates once in the pattern (off and on times in milliseconds, starting with a delay), where the device can. */
    @JvmStatic
    fun vibrate(context: Context, pattern: LongArray) {
        // No vibrator service or no vibrator hardware ends the call quietly.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= 26) {
            // A repeat index of -1 plays the pattern once, without repeating.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, -1)
        }
    }
}
