package app.chat3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.livechat.R;
import app.livechat.SalesIQ;

/**
 * Colours and shapes of the SDK's views. Colours come from the theme of the view's context: the attributes named in
 * AttrIds, which the SDK's theme sets, or the platform's and AppCompat's own.
 */
public final class ColorUtils {

    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its end. An attribute the theme lacks
        // leaves the value at its defaults, 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value;
    }

    /**
     * The colour the context's theme gives the attribute: a colour, a colour resource or the default colour of a
     * colour state list; 0 (transparent) when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        // A colour resource or state list arrives as resourceId and is read through ContextCompat,
        // a state list giving its default colour. A literal colour sits in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getThemeColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getAttributeColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    public static int getColorFromAttr(Context context, int attr) {
        return resolveColor(context, attr);
    }

    /** The theme's accent colour: links, dialog buttons, progress and button labels. */
    public static int getThemeColor(Context context) {
        // This is the library's own colorAccent, not android.R.attr.colorAccent; a theme without
        // it gives 0.
        return resolveColor(context, R.attr.colorAccent);
    }

    public static int getAccentColor(Context context) {
        return getThemeColor(context);
    }

    public static int getProgressColor(Context context) {
        return getThemeColor(context);
    }

    public static int getButtonTextColor(Context context) {
        return getThemeColor(context);
    }

    /** The window's background colour. */
    public static int getBackgroundColor(Context context) {
        return resolveColor(context, android.R.attr.colorBackground);
    }

    public static int getDefaultColor(Context context) {
        return getBackgroundColor(context);
    }

    /** The tint of secondary icons: the theme's secondary text colour. */
    public static int getDefaultTint(Context context) {
        // A state list here gives its default colour.
        return resolveColor(context, android.R.attr.textColorSecondary);
    }

    /** The colour with its opacity set to the given percentage (54 gives 0x8A). */
    public static int applyAlpha(int color, int percent) {
        // percent runs 0..100 onto 0..255: 54 × 2.55 = 137.7, rounded to 138, which is 0x8A.
        // Outside 0..100 the value no longer fits the alpha byte.
        return (color & 0x00FFFFFF) | (Math.round(percent * 2.55f) << 24);
    }

    /** "LIGHT" or "DARK", after the theme's isLightTheme. */
    public static String getThemeName(Context context) {
        TypedValue value = resolve(context, R.attr.isLightTheme);
        // Only an explicit false makes it DARK; an unset attribute counts as LIGHT.
        return value.type == TypedValue.TYPE_INT_BOOLEAN && value.data == 0 ? "DARK" : "LIGHT";
    }

    public static String getThemeMode(Context context) {
        return getThemeName(context);
    }

    public static String getTheme(Context context) {
        return getThemeName(context);
    }

    /** The theme's suggestionLayoutStyle: "VERTICAL" lays suggestion chips one under another, else in a row. */
    public static String getSuggestionLayoutStyle(Context context) {
        // string is set only when the attribute resolves to text; otherwise this returns null.
        CharSequence style = resolve(context, R.attr.suggestionLayoutStyle).string;
        return style != null ? style.toString() : null;
    }

    /**
     * A shape (GradientDrawable.RECTANGLE, OVAL...) filled with color, its corners rounded by radius, outlined
     * strokeWidth pixels wide in strokeColor.
     */
    public static GradientDrawable createRoundedDrawable(int shape, int color, float radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    public static GradientDrawable createRoundedBackground(int shape, int color, float radius, int strokeWidth, int strokeColor) {
        return createRoundedDrawable(shape, color, radius, strokeWidth, strokeColor);
    }

    public static GradientDrawable roundedBackground(int shape, int color, float radius, int strokeWidth, int strokeColor) {
        return createRoundedDrawable(shape, color, radius, strokeWidth, strokeColor);
    }

    public static GradientDrawable createRoundedShape(int shape, int color, float radius, int strokeWidth, int strokeColor) {
        return createRoundedDrawable(shape, color, radius, strokeWidth, strokeColor);
    }

    /** A shape filled with color. */
    public static GradientDrawable createShape(int shape, int color) {
        // Radius 0 keeps square corners, and a zero-width transparent stroke draws no outline.
        return createRoundedDrawable(shape, color, 0, 0, Color.TRANSPARENT);
    }

    public static GradientDrawable createShapeDrawable(int shape, int color) {
        return createShape(shape, color);
    }

    public static GradientDrawable createBackground(int shape, int color) {
        return createShape(shape, color);
    }

    public static GradientDrawable createBorderDrawable(int shape, int color) {
        return createShape(shape, color);
    }

    /** Shows the string resId in a toast over the host's current activity, on its main thread. */
    public static void showToast(int resId, int duration) {
        // Without an application manager or a current activity the toast is dropped, not queued.
        Activity activity = SalesIQ.getApplicationManager() != null ? SalesIQ.getApplicationManager().getCurrentActivity() : null;
        if (activity != null) {
            // runOnUiThread runs at once on the main thread and posts from any other.
            activity.runOnUiThread(() -> Toast.makeText(activity, resId, duration).show());
        }
    }
}
