package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Rounded backgrounds of the chat's views. Corners are given either as radii (eight values, the x and y radius of the
 * top-left, top-right, bottom-right and bottom-left corner) or, where radii is null, as one radius for all four.
 */
public final class CornerBackground {

    /** Corner radius of the backgrounds that give none, in dp. */
    private static final int DEFAULT_RADIUS_DP = 8;

    /** Sets the view's background to color with the given corners. */
    public static void apply(View view, float[] radii, Integer radius, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // Radii win over radius; with neither, the corners stay square.
        if (radii != null) {
            background.setCornerRadii(radii);
        } else if (radius != null) {
            // The radius is used in pixels as given; only applyBackground converts from dp.
            background.setCornerRadius(radius);
        }
        view.setBackground(background);
    }

    /** Clips the view (an image) to the given corners. */
    public static void apply(View view, float[] radii, Integer radius) {
        apply(view, radii, radius, Color.TRANSPARENT);
        // Clipping follows the background's rounded outline, which a transparent fill still gives.
        view.setClipToOutline(true);
    }

    /** Sets the background to color with the given corners; clip also clips the view's content to them. */
    public static void apply(View view, int color, float[] radii, boolean clip) {
        apply(view, radii, null, color);
        // A clip of false also turns off clipping set on the view before.
        view.setClipToOutline(clip);
    }

    /**
     * Same as apply with these corners and color.
     */
    public static void applyWithColor(View view, float[] radii, Integer radius, int color) {
        apply(view, radii, radius, color);
    }

    public static void applyBackgroundWithCorners(View view, int color, float[] radii) {
        apply(view, radii, null, color);
    }

    public static void applyRounded(View view, int color, float[] radii) {
        apply(view, radii, null, color);
    }

    /** Sets the background to color with the default corners. */
    public static void applyBackground(View view, int color) {
        // The dp value in pixels, rounded: 8 dp at density 2.0 gives 16 px.
        apply(view, null, Math.round(DEFAULT_RADIUS_DP * view.getResources().getDisplayMetrics().density), color);
    }

    public static void applyColor(View view, int color) {
        applyBackground(view, color);
    }
}
