/*
 * Gives the SDK's layouts names for the code that inflates them: each constant holds the ID that
 * R.layout assigns, read when the class is initialized, and the constants are in alphabetical
 * order by constant name. Most constants repeat their layout's file name, so a search by file name
 * finds them; the exceptions are marked below.
 */
package app.livechat;

/** Layout resource IDs. */
public final class LayoutRes {
    public static final int activity_article = R.layout.activity_article;
    public static final int activity_salesiq = R.layout.activity_salesiq;
    /**
     * Renamed: consent_dialog inflates dialog_consent, which is a different file from gdpr_consent
     * a few lines down, so a change to the consent screen has to pick the right one.
     */
    public static final int consent_dialog = R.layout.dialog_consent;
    public static final int fragment_article_list = R.layout.fragment_article_list;
    public static final int fragment_articles_host = R.layout.fragment_articles_host;
    public static final int fragment_categories = R.layout.fragment_categories;
    public static final int gdpr_consent = R.layout.gdpr_consent;
    public static final int item_article = R.layout.item_article;
    public static final int item_category = R.layout.item_category;
    public static final int item_recent_article = R.layout.item_recent_article;
    /**
     * Both of these rename their files: messageOptionsSheet is message_options_sheet and
     * optionsDialog is siq_options_dialog, whose name drops the siq_ prefix.
     */
    public static final int messageOptionsSheet = R.layout.message_options_sheet;
    public static final int optionsDialog = R.layout.siq_options_dialog;
    public static final int share_preview = R.layout.share_preview;
    /**
     * From here on every name matches its file; the siq_row_ layouts are the row shapes, one per
     * kind, and a new one goes in at its alphabetical place.
     */
    public static final int siq_chip = R.layout.siq_chip;
    public static final int siq_chip_bubble = R.layout.siq_chip_bubble;
    public static final int siq_form_dialog = R.layout.siq_form_dialog;
    public static final int siq_info_fragment = R.layout.siq_info_fragment;
    public static final int siq_row_action_message = R.layout.siq_row_action_message;
    public static final int siq_row_action_text = R.layout.siq_row_action_text;
    public static final int siq_row_article = R.layout.siq_row_article;
    public static final int siq_row_audio = R.layout.siq_row_audio;
    public static final int siq_row_card_list = R.layout.siq_row_card_list;
    public static final int siq_row_carousel = R.layout.siq_row_carousel;
    public static final int siq_row_carousel_list = R.layout.siq_row_carousel_list;
    public static final int siq_row_edge = R.layout.siq_row_edge;
    public static final int siq_row_embedded_form = R.layout.siq_row_embedded_form;
    public static final int siq_row_file = R.layout.siq_row_file;
    public static final int siq_row_form = R.layout.siq_row_form;
    public static final int siq_row_image_banner = R.layout.siq_row_image_banner;
    public static final int siq_row_image_item = R.layout.siq_row_image_item;
    public static final int siq_row_info_banner = R.layout.siq_row_info_banner;
    public static final int siq_row_list_card = R.layout.siq_row_list_card;
    public static final int siq_row_media = R.layout.siq_row_media;
    public static final int siq_row_multi_select = R.layout.siq_row_multi_select;
    public static final int siq_row_name_field = R.layout.siq_row_name_field;
    public static final int siq_row_options_message = R.layout.siq_row_options_message;
    public static final int siq_row_phone_field = R.layout.siq_row_phone_field;
    public static final int siq_row_slider = R.layout.siq_row_slider;
    public static final int siq_row_star_rating = R.layout.siq_row_star_rating;
    public static final int siq_row_text = R.layout.siq_row_text;
    public static final int siq_row_text_field = R.layout.siq_row_text_field;
    public static final int siq_row_text_icon_input = R.layout.siq_row_text_icon_input;
    public static final int siq_row_text_input = R.layout.siq_row_text_input;
    public static final int siq_row_title_action = R.layout.siq_row_title_action;
    public static final int siq_row_typing = R.layout.siq_row_typing;

    /**
     * The private constructor keeps the class a holder of static IDs that no code can instantiate.
     */
    private LayoutRes() {
    }
}
