/*
 * Gives the SDK's drawables names that other code can use in place of R.drawable: each constant
 * holds the ID that R.drawable assigns, read when the class is initialized. Apart from the first,
 * the constants are in alphabetical order by constant name. A snake_case constant repeats its file
 * name, while a camelCase one renames it, so a search by file name may not find the constant.
 */
package app.livechat;

/** Drawable resource IDs. */
public final class DrawableRes {
    /**
     * Named for its use rather than its file: the operator's fallback picture maps to
     * siq_default_operator.
     */
    public static final int defaultOperatorImage = R.drawable.siq_default_operator;

    /**
     * Light and dark variants sit side by side (arrow, article icon, conversation icon, home icon,
     * both default avatar sets), so a theme change has to touch both members of a pair.
     */
    public static final int arrow_dark = R.drawable.arrow_dark;
    public static final int arrow_light = R.drawable.arrow_light;
    public static final int article_badge_icon = R.drawable.article_badge_icon;
    public static final int article_icon_dark = R.drawable.article_icon_dark;
    public static final int article_icon_light = R.drawable.article_icon_light;
    /**
     * Example of the renaming rule: attachIcon points at attach_icon, while bg_attachment just
     * below keeps its file name as the constant's name.
     */
    public static final int attachIcon = R.drawable.attach_icon;
    public static final int bg_attachment = R.drawable.bg_attachment;
    public static final int bubbleBackground = R.drawable.bubble_background;
    public static final int conversation_icon_dark = R.drawable.conversation_icon_dark;
    public static final int conversation_icon_light = R.drawable.conversation_icon_light;
    public static final int downloadIcon = R.drawable.download_icon;
    public static final int downloadingIcon = R.drawable.downloading_icon;
    public static final int failedIcon = R.drawable.failed_icon;
    public static final int fileIcon = R.drawable.file_icon;
    public static final int gifIcon = R.drawable.gif_icon;
    public static final int homeIconDark = R.drawable.home_icon_dark;
    public static final int homeIconLight = R.drawable.home_icon_light;
    public static final int ic_default_visitor_avatar_dark = R.drawable.ic_default_visitor_avatar_dark;
    public static final int ic_default_visitor_avatar_light = R.drawable.ic_default_visitor_avatar_light;
    public static final int ic_failed = R.drawable.ic_failed;
    public static final int ic_file = R.drawable.ic_file;
    public static final int ic_file_placeholder = R.drawable.ic_file_placeholder;
    public static final int ic_image_placeholder = R.drawable.ic_image_placeholder;
    public static final int ic_send = R.drawable.ic_send;
    public static final int ic_transfer = R.drawable.ic_transfer;
    public static final int imageIcon = R.drawable.image_icon;
    public static final int mobilisten_tick_edit = R.drawable.mobilisten_tick_edit;
    public static final int openFileIcon = R.drawable.open_file_icon;
    public static final int playIcon = R.drawable.play_icon;
    public static final int progressIcon = R.drawable.progress_icon;
    public static final int ratingIconOne = R.drawable.rating_icon_one;
    public static final int ratingIconThree = R.drawable.rating_icon_three;
    public static final int ratingIconTwo = R.drawable.rating_icon_two;
    public static final int retryUploadIcon = R.drawable.retry_upload_icon;
    public static final int seek_bar_thumb = R.drawable.seek_bar_thumb;
    public static final int sendIcon = R.drawable.send_icon;
    /**
     * siq_bg_bubble is a separate resource from bubbleBackground above, so a change to bubble
     * styling has to check which of the two a view reads.
     */
    public static final int siq_bg_bubble = R.drawable.siq_bg_bubble;
    public static final int siq_checkmark4 = R.drawable.siq_checkmark4;
    public static final int siq_checkmark_double = R.drawable.siq_checkmark_double;
    public static final int siq_clock_small_inv = R.drawable.siq_clock_small_inv;
    public static final int siq_ic_bot_avatar = R.drawable.siq_ic_bot_avatar;
    public static final int siq_ic_default_avatar_dark = R.drawable.siq_ic_default_avatar_dark;
    public static final int siq_ic_default_avatar_light = R.drawable.siq_ic_default_avatar_light;
    public static final int uploadFailedIcon = R.drawable.upload_failed_icon;
    public static final int videoIcon = R.drawable.video_icon;
}
