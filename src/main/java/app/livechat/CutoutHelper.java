package app.livechat;

import android.view.WindowManager;

/** Sets the display cutout mode on window layout parameters. */
public final class CutoutHelper {

    /**
     * No null check: a null params throws NullPointerException. mode is written without validation
     * and should be one of the WindowManager.LayoutParams cutout mode constants. The field exists
     * only from Android 9 (API 28), so callers must guard older versions.
     */
    public static void applyCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
