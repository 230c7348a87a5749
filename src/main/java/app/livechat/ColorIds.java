/*
 * Supplies two color IDs: colorA as a fixed literal, and progressOverlay copied from R.color.
 */
package app.livechat;

/** Color resource IDs. */
public final class ColorIds {
    public static final int colorA = 2131034450;

    public static final int progressOverlay = R.color.progressOverlay;
}
