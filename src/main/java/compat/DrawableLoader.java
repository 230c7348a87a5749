package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/** A drawable resource of the context's theme. */
public final class DrawableLoader {

    private DrawableLoader() {
    }

    /**
     * ContextCompat picks the theme-aware call fitting the platform level.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
