package app.livechat;

/** Drawable resource IDs. */
public final class DrawableRes {
    public static final int defaultOperatorImage = R.drawable.siq_default_operator;
}
