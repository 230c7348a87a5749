package app.livechat;

/** Layout resource IDs. */
public final class LayoutRes {
    public static final int consent_dialog = R.layout.dialog_consent;
    public static final int gdpr_consent = R.layout.gdpr_consent;
    public static final int messageOptionsSheet = R.layout.message_options_sheet;
    public static final int share_preview = R.layout.share_preview;

    private LayoutRes() {
    }
}
