/*
 * Collects int IDs for string resources as public static final fields. Letter-named fields hold
 * fixed int literals, networkUnavailable stands on its own, and a descriptive run follows in which
 * each field copies the R.string field of the identical name. The class has no methods; it only
 * supplies these values.
 */
package app.livechat;

/** String resource IDs. */
public final class StringIds {
    /**
     * Literal fields are compile-time constants, so javac copies their values into every class
     * that reads them. A changed number reaches callers only after they are recompiled.
     */
    public static final int strA = 2131689587;
    public static final int strAAlpha = 2131689662;
    public static final int strABeta = 2131689717;
    public static final int strAGamma = 2131689809;
    /**
     * Only the uppercase letters A, B and C carry a Gamma field. From D to Z each uppercase letter
     * has just the base, Alpha and Beta fields.
     */
    public static final int strB = 2131689588;
    public static final int strBAlpha = 2131689663;
    public static final int strBBeta = 2131689718;
    public static final int strBGamma = 2131689810;
    public static final int strC = 2131689589;
    public static final int strCAlpha = 2131689664;
    public static final int strCBeta = 2131689719;
    public static final int strCGamma = 2131689811;
    public static final int strD = 2131689590;
    public static final int strDAlpha = 2131689665;
    public static final int strDBeta = 2131689720;
    public static final int strE = 2131689591;
    public static final int strEAlpha = 2131689666;
    public static final int strEBeta = 2131689721;
    public static final int strF = 2131689592;
    public static final int strFAlpha = 2131689667;
    public static final int strFBeta = 2131689722;
    public static final int strG = 2131689593;
    public static final int strGAlpha = 2131689668;
    public static final int strGBeta = 2131689723;
    public static final int strH = 2131689594;
    public static final int strHAlpha = 2131689669;
    public static final int strHBeta = 2131689724;
    /**
     * The uppercase base values skip numbers. strM is 2131689599 and strN 2131689602, and strP is
     * 2131689604 and strQ 2131689608. No ID can be derived from a neighbour by adding an offset.
     */
    public static final int strI = 2131689595;
    public static final int strIAlpha = 2131689670;
    public static final int strIBeta = 2131689725;
    /**
     * The Alpha values skip too, from strIAlpha 2131689670 to strJAlpha 2131689672. The Beta
     * values skip further, from strIBeta 2131689725 to strJBeta 2131689729.
     */
    public static final int strJ = 2131689596;
    public static final int strJAlpha = 2131689672;
    public static final int strJBeta = 2131689729;
    public static final int strK = 2131689597;
    public static final int strKAlpha = 2131689673;
    public static final int strKBeta = 2131689730;
    public static final int strL = 2131689598;
    public static final int strLAlpha = 2131689674;
    public static final int strLBeta = 2131689731;
    public static final int strM = 2131689599;
    public static final int strMAlpha = 2131689675;
    public static final int strMBeta = 2131689732;
    public static final int strN = 2131689602;
    public static final int strNAlpha = 2131689676;
    public static final int strNBeta = 2131689742;
    /**
     * Within the uppercase run each suffix rises strictly from A to Z. All base values are below
     * all Alpha values, all Alpha values below all Beta values, and all Beta values below the
     * three Gamma values.
     */
    public static final int strO = 2131689603;
    public static final int strOAlpha = 2131689677;
    public static final int strOBeta = 2131689746;
    public static final int strP = 2131689604;
    public static final int strPAlpha = 2131689678;
    public static final int strPBeta = 2131689747;
    public static final int strQ = 2131689608;
    public static final int strQAlpha = 2131689679;
    public static final int strQBeta = 2131689748;
    public static final int strR = 2131689611;
    public static final int strRAlpha = 2131689680;
    public static final int strRBeta = 2131689750;
    public static final int strS = 2131689612;
    public static final int strSAlpha = 2131689681;
    public static final int strSBeta = 2131689751;
    public static final int strT = 2131689615;
    public static final int strTAlpha = 2131689682;
    public static final int strTBeta = 2131689754;
    public static final int strU = 2131689616;
    public static final int strUAlpha = 2131689683;
    public static final int strUBeta = 2131689755;
    public static final int strV = 2131689617;
    public static final int strVAlpha = 2131689684;
    public static final int strVBeta = 2131689756;
    public static final int strW = 2131689620;
    public static final int strWAlpha = 2131689685;
    public static final int strWBeta = 2131689757;
    public static final int strX = 2131689621;
    public static final int strXAlpha = 2131689686;
    public static final int strXBeta = 2131689758;
    public static final int strY = 2131689622;
    public static final int strYAlpha = 2131689687;
    public static final int strYBeta = 2131689767;
    public static final int strZ = 2131689623;
    public static final int strZAlpha = 2131689688;
    public static final int strZBeta = 2131689768;
    /**
     * The lowercase base values mostly lie below the uppercase ones. For example, strLowerA is
     * 2131689511 while strA is 2131689587, so source order and value order disagree across the two
     * runs.
     */
    public static final int strLowerA = 2131689511;
    /**
     * Each lowercase suffix sits just below the matching uppercase suffix. strLowerAAlpha
     * 2131689624 is one above strZ 2131689623, and strLowerZAlpha 2131689661 is one below
     * strAAlpha 2131689662. Beta and Gamma follow the same pattern: strLowerABeta 2131689689
     * follows strZAlpha 2131689688, and strLowerZGamma 2131689808 precedes strAGamma 2131689809.
     */
    public static final int strLowerAAlpha = 2131689624;
    public static final int strLowerABeta = 2131689689;
    /**
     * Unlike the uppercase run, every lowercase letter from a to z has all four fields, base,
     * Alpha, Beta and Gamma.
     */
    public static final int strLowerAGamma = 2131689769;
    public static final int strLowerB = 2131689514;
    public static final int strLowerBAlpha = 2131689625;
    public static final int strLowerBBeta = 2131689690;
    public static final int strLowerBGamma = 2131689770;
    public static final int strLowerC = 2131689515;
    public static final int strLowerCAlpha = 2131689626;
    public static final int strLowerCBeta = 2131689691;
    public static final int strLowerCGamma = 2131689771;
    public static final int strLowerD = 2131689518;
    public static final int strLowerDAlpha = 2131689627;
    public static final int strLowerDBeta = 2131689692;
    public static final int strLowerDGamma = 2131689773;
    public static final int strLowerE = 2131689519;
    public static final int strLowerEAlpha = 2131689628;
    public static final int strLowerEBeta = 2131689693;
    public static final int strLowerEGamma = 2131689774;
    public static final int strLowerF = 2131689520;
    public static final int strLowerFAlpha = 2131689629;
    public static final int strLowerFBeta = 2131689694;
    public static final int strLowerFGamma = 2131689775;
    public static final int strLowerG = 2131689522;
    public static final int strLowerGAlpha = 2131689630;
    public static final int strLowerGBeta = 2131689695;
    public static final int strLowerGGamma = 2131689776;
    /**
     * The lowercase base values do not rise with the letter at this point. strLowerH is
     * 2131689525, above both strLowerI 2131689523 and strLowerJ 2131689524, so sorting these
     * fields by value does not keep them in alphabetical order.
     */
    public static final int strLowerH = 2131689525;
    public static final int strLowerHAlpha = 2131689631;
    public static final int strLowerHBeta = 2131689696;
    public static final int strLowerHGamma = 2131689777;
    public static final int strLowerI = 2131689523;
    public static final int strLowerIAlpha = 2131689632;
    public static final int strLowerIBeta = 2131689697;
    public static final int strLowerIGamma = 2131689778;
    public static final int strLowerJ = 2131689524;
    public static final int strLowerJAlpha = 2131689633;
    public static final int strLowerJBeta = 2131689699;
    public static final int strLowerJGamma = 2131689779;
    /**
     * The base values jump from strLowerJ 2131689524 to strLowerK 2131689555 and then to strLowerL
     * 2131689568, after which they climb in small steps.
     */
    public static final int strLowerK = 2131689555;
    public static final int strLowerKAlpha = 2131689634;
    public static final int strLowerKBeta = 2131689700;
    public static final int strLowerKGamma = 2131689780;
    public static final int strLowerL = 2131689568;
    public static final int strLowerLAlpha = 2131689635;
    public static final int strLowerLBeta = 2131689701;
    public static final int strLowerLGamma = 2131689781;
    public static final int strLowerM = 2131689569;
    public static final int strLowerMAlpha = 2131689636;
    public static final int strLowerMBeta = 2131689702;
    public static final int strLowerMGamma = 2131689782;
    public static final int strLowerN = 2131689570;
    public static final int strLowerNAlpha = 2131689637;
    public static final int strLowerNBeta = 2131689703;
    public static final int strLowerNGamma = 2131689783;
    public static final int strLowerO = 2131689572;
    public static final int strLowerOAlpha = 2131689638;
    public static final int strLowerOBeta = 2131689704;
    public static final int strLowerOGamma = 2131689786;
    public static final int strLowerP = 2131689573;
    public static final int strLowerPAlpha = 2131689640;
    public static final int strLowerPBeta = 2131689705;
    public static final int strLowerPGamma = 2131689787;
    public static final int strLowerQ = 2131689575;
    public static final int strLowerQAlpha = 2131689642;
    public static final int strLowerQBeta = 2131689706;
    public static final int strLowerQGamma = 2131689788;
    public static final int strLowerR = 2131689577;
    public static final int strLowerRAlpha = 2131689643;
    public static final int strLowerRBeta = 2131689707;
    public static final int strLowerRGamma = 2131689790;
    public static final int strLowerS = 2131689578;
    public static final int strLowerSAlpha = 2131689651;
    public static final int strLowerSBeta = 2131689708;
    public static final int strLowerSGamma = 2131689800;
    public static final int strLowerT = 2131689579;
    public static final int strLowerTAlpha = 2131689653;
    public static final int strLowerTBeta = 2131689710;
    public static final int strLowerTGamma = 2131689801;
    public static final int strLowerU = 2131689581;
    public static final int strLowerUAlpha = 2131689654;
    public static final int strLowerUBeta = 2131689711;
    public static final int strLowerUGamma = 2131689802;
    public static final int strLowerV = 2131689582;
    public static final int strLowerVAlpha = 2131689656;
    public static final int strLowerVBeta = 2131689712;
    public static final int strLowerVGamma = 2131689804;
    public static final int strLowerW = 2131689584;
    public static final int strLowerWAlpha = 2131689657;
    public static final int strLowerWBeta = 2131689713;
    public static final int strLowerWGamma = 2131689805;
    public static final int strLowerX = 2131689585;
    public static final int strLowerXAlpha = 2131689659;
    public static final int strLowerXBeta = 2131689714;
    public static final int strLowerXGamma = 2131689806;
    public static final int strLowerY = 2131689586;
    public static final int strLowerYAlpha = 2131689660;
    public static final int strLowerYBeta = 2131689715;
    public static final int strLowerYGamma = 2131689807;
    /**
     * strLowerZ breaks the pattern of its run. Its value, 2131689764, is above its own Alpha and
     * Beta fields and falls between strXBeta 2131689758 and strYBeta 2131689767. Grouping by value
     * therefore does not keep the lowercase base fields together.
     */
    public static final int strLowerZ = 2131689764;
    public static final int strLowerZAlpha = 2131689661;
    public static final int strLowerZBeta = 2131689716;
    public static final int strLowerZGamma = 2131689808;

    /**
     * networkUnavailable stands apart from the descriptive run below. noInternetConnection further
     * down reads a different R.string field.
     */
    public static final int networkUnavailable = R.string.networkUnavailable;

    /**
     * From here each field copies the R.string field of the identical name, so these follow
     * whatever IDs the build assigns when R is regenerated. The literal run above stays exactly as
     * written.
     */
    public static final int action_button_label = R.string.action_button_label;
    public static final int appLogsFileName = R.string.appLogsFileName;
    /**
     * Article views and conversation counts each have separate single and plural R.string entries
     * rather than one R.plurals resource, so choosing between the two is left to whoever reads
     * them.
     */
    public static final int article_views_plural = R.string.article_views_plural;
    public static final int article_views_single = R.string.article_views_single;
    public static final int articleLabel = R.string.articleLabel;
    public static final int camera_permission_message = R.string.camera_permission_message;
    public static final int campaignLabel = R.string.campaignLabel;
    public static final int campaignPrompt = R.string.campaignPrompt;
    public static final int campaignSelectionPrompt = R.string.campaignSelectionPrompt;
    public static final int chat_prompt_resume = R.string.chat_prompt_resume;
    public static final int chat_prompt_start = R.string.chat_prompt_start;
    public static final int chat_unavailable = R.string.chat_unavailable;
    public static final int chatTitle = R.string.chatTitle;
    /**
     * The four confirm_ strings are a separate set from the transcriptEmail and convertMessage
     * prompt sets, each of which has its own accept, decline or positive, negative entries.
     */
    public static final int confirm_label = R.string.confirm_label;
    public static final int confirm_message = R.string.confirm_message;
    public static final int confirm_negative = R.string.confirm_negative;
    public static final int confirm_positive = R.string.confirm_positive;
    public static final int consent_accept = R.string.consent_accept;
    public static final int consent_decline = R.string.consent_decline;
    public static final int consent_dialog_title = R.string.consent_dialog_title;
    public static final int conversation_count_plural = R.string.conversation_count_plural;
    public static final int conversation_count_single = R.string.conversation_count_single;
    public static final int convertMessageAccept = R.string.convertMessageAccept;
    public static final int convertMessageDecline = R.string.convertMessageDecline;
    public static final int convertMessagePrompt = R.string.convertMessagePrompt;
    public static final int customFieldLabel = R.string.customFieldLabel;
    /**
     * default_agent_name, default_sender_name and defaultSenderName are three different R.string
     * fields. The last two differ only in spelling but still resolve to separate IDs.
     */
    public static final int default_agent_name = R.string.default_agent_name;
    public static final int default_form_title = R.string.default_form_title;
    public static final int default_sender_name = R.string.default_sender_name;
    public static final int defaultFileType = R.string.defaultFileType;
    public static final int defaultSenderName = R.string.defaultSenderName;
    public static final int fileSizeLimitExceeded = R.string.fileSizeLimitExceeded;
    /**
     * gdpr_, livechat_gdpr_ and consent_ are three distinct groups of R.string fields. Editing the
     * text behind one group leaves the others untouched.
     */
    public static final int gdpr_accept = R.string.gdpr_accept;
    public static final int gdpr_decline = R.string.gdpr_decline;
    public static final int gdpr_message = R.string.gdpr_message;
    public static final int gdpr_title = R.string.gdpr_title;
    public static final int hintPending = R.string.hintPending;
    public static final int hintQueued = R.string.hintQueued;
    public static final int hintTypeMessage = R.string.hintTypeMessage;
    /**
     * hours, minutes and seconds are separate unit strings, apart from queueWaitTime.
     */
    public static final int hours = R.string.hours;
    public static final int inline_form_text = R.string.inline_form_text;
    public static final int inputDialogPositive = R.string.inputDialogPositive;
    public static final int inputDialogTitle = R.string.inputDialogTitle;
    public static final int invalidEmail = R.string.invalidEmail;
    public static final int livechat_gdpr_chatconsent = R.string.livechat_gdpr_chatconsent;
    public static final int livechat_gdpr_learnmore = R.string.livechat_gdpr_learnmore;
    public static final int messageCopied = R.string.messageCopied;
    public static final int minutes = R.string.minutes;
    public static final int noCameraApp = R.string.noCameraApp;
    public static final int noInternetConnection = R.string.noInternetConnection;
    public static final int optionHeaderFirst = R.string.optionHeaderFirst;
    public static final int optionHeaderSecond = R.string.optionHeaderSecond;
    public static final int queueWaitTime = R.string.queueWaitTime;
    /**
     * reopen_title and reopenChatTitle read two different R.string fields, as do share_file_title,
     * share_image_title and share_preview_title.
     */
    public static final int reopen_title = R.string.reopen_title;
    public static final int reopenChatTitle = R.string.reopenChatTitle;
    public static final int seconds = R.string.seconds;
    public static final int share_file_title = R.string.share_file_title;
    public static final int share_image_title = R.string.share_image_title;
    public static final int share_preview_title = R.string.share_preview_title;
    public static final int shareFileQuestion = R.string.shareFileQuestion;
    public static final int siq_today = R.string.siq_today;
    public static final int siq_yesterday = R.string.siq_yesterday;
    public static final int siq_you = R.string.siq_you;
    public static final int titleActionText = R.string.titleActionText;
    public static final int transcriptEmailConfirm = R.string.transcriptEmailConfirm;
    public static final int transcriptEmailNegative = R.string.transcriptEmailNegative;
    public static final int transcriptEmailPositive = R.string.transcriptEmailPositive;
    /**
     * The three transfer outcome messages each have their own R.string field; none of them stands
     * in for another.
     */
    public static final int transferAlreadyInProgress = R.string.transferAlreadyInProgress;
    public static final int transferFailed = R.string.transferFailed;
    public static final int transferNoOnlineUser = R.string.transferNoOnlineUser;
    public static final int typingText = R.string.typingText;
    /**
     * Email, name and phone each have a Label and a Prompt entry, six fields in all, kept as
     * separate R.string references.
     */
    public static final int visitorEmailLabel = R.string.visitorEmailLabel;
    public static final int visitorEmailPrompt = R.string.visitorEmailPrompt;
    public static final int visitorNameLabel = R.string.visitorNameLabel;
    public static final int visitorNamePrompt = R.string.visitorNamePrompt;
    public static final int visitorPhoneLabel = R.string.visitorPhoneLabel;
    public static final int visitorPhonePrompt = R.string.visitorPhonePrompt;
}
