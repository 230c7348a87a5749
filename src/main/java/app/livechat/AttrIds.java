/*
 * Collects int IDs for theme attributes as public static final fields in two runs: letter-named
 * fields set to fixed int literals, and descriptively named fields that each copy the R.attr field
 * of the identical name. The class has no methods, and no instance is needed to read it. Every
 * value is fixed once the class is loaded, and nothing here checks or links the two runs to each
 * other.
 */
package app.livechat;

/** Attribute resource IDs. */
public final class AttrIds {
    /**
     * Each field in this run is initialized from an int literal, which makes it a compile-time
     * constant: javac copies the value into every class that reads it. Editing a number here
     * therefore reaches callers only after they are recompiled too.
     */
    public static final int attrA = 2130903527;
    /**
     * Every uppercase letter from A to Z has exactly three fields, the base name plus Alpha and
     * Beta, with no Gamma; the lowercase run further down is laid out differently.
     */
    public static final int attrAAlpha = 2130903624;
    public static final int attrABeta = 2130903693;
    public static final int attrB = 2130903528;
    public static final int attrBAlpha = 2130903625;
    public static final int attrBBeta = 2130903694;
    public static final int attrC = 2130903529;
    public static final int attrCAlpha = 2130903626;
    public static final int attrCBeta = 2130903695;
    /**
     * Values are not spaced evenly by name. attrC is 2130903529 and attrD 2130903530, but attrF at
     * 2130903532 is followed by attrG at 2130903538. No ID can be worked out from a neighbour by
     * adding an offset, and each literal has to be looked up by its own name.
     */
    public static final int attrD = 2130903530;
    public static final int attrDAlpha = 2130903627;
    /**
     * The Beta values skip numbers as well. For example, attrCBeta is 2130903695 and attrDBeta is
     * 2130903697, so a new or moved Beta field cannot take its value from its position in the
     * list.
     */
    public static final int attrDBeta = 2130903697;
    public static final int attrE = 2130903531;
    public static final int attrEAlpha = 2130903628;
    public static final int attrEBeta = 2130903699;
    public static final int attrF = 2130903532;
    public static final int attrFAlpha = 2130903629;
    public static final int attrFBeta = 2130903700;
    public static final int attrG = 2130903538;
    public static final int attrGAlpha = 2130903630;
    public static final int attrGBeta = 2130903702;
    public static final int attrH = 2130903539;
    public static final int attrHAlpha = 2130903631;
    public static final int attrHBeta = 2130903706;
    /**
     * Alpha values climb with the letter through this stretch but leave holes, such as attrHAlpha
     * 2130903631 followed by attrIAlpha 2130903634. The base values jump further still, from attrH
     * 2130903539 to attrI 2130903549 and then to attrJ 2130903567.
     */
    public static final int attrI = 2130903549;
    public static final int attrIAlpha = 2130903634;
    public static final int attrIBeta = 2130903708;
    public static final int attrJ = 2130903567;
    public static final int attrJAlpha = 2130903635;
    public static final int attrJBeta = 2130903716;
    public static final int attrK = 2130903568;
    public static final int attrKAlpha = 2130903636;
    public static final int attrKBeta = 2130903719;
    public static final int attrL = 2130903569;
    public static final int attrLAlpha = 2130903639;
    public static final int attrLBeta = 2130903720;
    public static final int attrM = 2130903570;
    public static final int attrMAlpha = 2130903640;
    public static final int attrMBeta = 2130903724;
    public static final int attrN = 2130903573;
    public static final int attrNAlpha = 2130903642;
    public static final int attrNBeta = 2130903726;
    public static final int attrO = 2130903574;
    public static final int attrOAlpha = 2130903643;
    public static final int attrOBeta = 2130903728;
    public static final int attrP = 2130903577;
    public static final int attrPAlpha = 2130903644;
    public static final int attrPBeta = 2130903730;
    /**
     * Within the uppercase run, the base, Alpha and Beta values each rise strictly from A to Z.
     * Every base value, up to attrZ 2130903594, is below every Alpha value, which starts at
     * 2130903624. Every Alpha value, up to 2130903660, is below every Beta value, which starts at
     * 2130903693. A new entry placed out of that order would be the first exception.
     */
    public static final int attrQ = 2130903580;
    public static final int attrQAlpha = 2130903645;
    public static final int attrQBeta = 2130903732;
    public static final int attrR = 2130903581;
    public static final int attrRAlpha = 2130903646;
    public static final int attrRBeta = 2130903733;
    public static final int attrS = 2130903582;
    public static final int attrSAlpha = 2130903647;
    public static final int attrSBeta = 2130903735;
    public static final int attrT = 2130903584;
    public static final int attrTAlpha = 2130903648;
    public static final int attrTBeta = 2130903736;
    public static final int attrU = 2130903585;
    public static final int attrUAlpha = 2130903649;
    public static final int attrUBeta = 2130903737;
    public static final int attrV = 2130903590;
    public static final int attrVAlpha = 2130903651;
    public static final int attrVBeta = 2130903742;
    public static final int attrW = 2130903591;
    public static final int attrWAlpha = 2130903652;
    public static final int attrWBeta = 2130903744;
    public static final int attrX = 2130903592;
    public static final int attrXAlpha = 2130903653;
    public static final int attrXBeta = 2130903747;
    public static final int attrY = 2130903593;
    public static final int attrYAlpha = 2130903655;
    public static final int attrYBeta = 2130903749;
    public static final int attrZ = 2130903594;
    public static final int attrZAlpha = 2130903660;
    public static final int attrZBeta = 2130903750;
    /**
     * The lowercase fields come after the uppercase run in the source but hold smaller base
     * numbers. attrLowerA is 2130903189 while attrA is 2130903527, so the order in the source is
     * not the order by value across the two runs.
     */
    public static final int attrLowerA = 2130903189;
    /**
     * The lowercase Alpha values rise from a to z and end just below the uppercase Alpha values:
     * attrLowerZAlpha is 2130903623 and attrAAlpha is 2130903624.
     */
    public static final int attrLowerAAlpha = 2130903596;
    public static final int attrLowerABeta = 2130903661;
    /**
     * Gamma values sit above every other literal in this class. They run from attrLowerAGamma
     * 2130903751, one above attrZBeta 2130903750, up to attrLowerOGamma 2130903783.
     */
    public static final int attrLowerAGamma = 2130903751;
    public static final int attrLowerB = 2130903193;
    public static final int attrLowerBAlpha = 2130903598;
    public static final int attrLowerBBeta = 2130903664;
    public static final int attrLowerBGamma = 2130903752;
    /**
     * The lowercase base values jump from attrLowerB 2130903193 to attrLowerC 2130903483, the
     * widest gap in that run. From there they climb closely to attrLowerZ 2130903526, one below
     * attrA 2130903527.
     */
    public static final int attrLowerC = 2130903483;
    public static final int attrLowerCAlpha = 2130903599;
    public static final int attrLowerCBeta = 2130903665;
    public static final int attrLowerCGamma = 2130903760;
    public static final int attrLowerD = 2130903484;
    public static final int attrLowerDAlpha = 2130903601;
    public static final int attrLowerDBeta = 2130903667;
    public static final int attrLowerDGamma = 2130903761;
    public static final int attrLowerE = 2130903495;
    public static final int attrLowerEAlpha = 2130903602;
    /**
     * The lowercase Beta values fall between the uppercase Alpha and Beta values. attrLowerABeta
     * 2130903661 is one above attrZAlpha 2130903660, and attrLowerZBeta 2130903692 is one below
     * attrABeta 2130903693.
     */
    public static final int attrLowerEBeta = 2130903669;
    public static final int attrLowerEGamma = 2130903762;
    public static final int attrLowerF = 2130903496;
    public static final int attrLowerFAlpha = 2130903603;
    public static final int attrLowerFBeta = 2130903670;
    public static final int attrLowerFGamma = 2130903767;
    public static final int attrLowerG = 2130903498;
    public static final int attrLowerGAlpha = 2130903604;
    public static final int attrLowerGBeta = 2130903671;
    public static final int attrLowerGGamma = 2130903768;
    public static final int attrLowerH = 2130903499;
    public static final int attrLowerHAlpha = 2130903605;
    public static final int attrLowerHBeta = 2130903672;
    public static final int attrLowerHGamma = 2130903769;
    public static final int attrLowerI = 2130903502;
    public static final int attrLowerIAlpha = 2130903606;
    public static final int attrLowerIBeta = 2130903674;
    public static final int attrLowerIGamma = 2130903771;
    public static final int attrLowerJ = 2130903507;
    public static final int attrLowerJAlpha = 2130903607;
    public static final int attrLowerJBeta = 2130903675;
    public static final int attrLowerJGamma = 2130903772;
    public static final int attrLowerK = 2130903510;
    public static final int attrLowerKAlpha = 2130903608;
    public static final int attrLowerKBeta = 2130903676;
    public static final int attrLowerKGamma = 2130903776;
    public static final int attrLowerL = 2130903511;
    public static final int attrLowerLAlpha = 2130903609;
    public static final int attrLowerLBeta = 2130903677;
    public static final int attrLowerLGamma = 2130903777;
    public static final int attrLowerM = 2130903513;
    public static final int attrLowerMAlpha = 2130903610;
    public static final int attrLowerMBeta = 2130903678;
    public static final int attrLowerMGamma = 2130903779;
    public static final int attrLowerN = 2130903514;
    public static final int attrLowerNAlpha = 2130903611;
    public static final int attrLowerNBeta = 2130903679;
    public static final int attrLowerNGamma = 2130903780;
    public static final int attrLowerO = 2130903515;
    public static final int attrLowerOAlpha = 2130903612;
    public static final int attrLowerOBeta = 2130903680;
    public static final int attrLowerOGamma = 2130903783;
    /**
     * From p to z the lowercase letters stop at Beta; only a through o have a Gamma field.
     * Anything that expects a Gamma for every lowercase letter finds none after o.
     */
    public static final int attrLowerP = 2130903516;
    public static final int attrLowerPAlpha = 2130903613;
    public static final int attrLowerPBeta = 2130903681;
    public static final int attrLowerQ = 2130903517;
    public static final int attrLowerQAlpha = 2130903614;
    public static final int attrLowerQBeta = 2130903682;
    public static final int attrLowerR = 2130903518;
    public static final int attrLowerRAlpha = 2130903615;
    public static final int attrLowerRBeta = 2130903683;
    public static final int attrLowerS = 2130903519;
    public static final int attrLowerSAlpha = 2130903616;
    public static final int attrLowerSBeta = 2130903684;
    public static final int attrLowerT = 2130903520;
    public static final int attrLowerTAlpha = 2130903617;
    public static final int attrLowerTBeta = 2130903685;
    public static final int attrLowerU = 2130903521;
    public static final int attrLowerUAlpha = 2130903618;
    public static final int attrLowerUBeta = 2130903686;
    public static final int attrLowerV = 2130903522;
    public static final int attrLowerVAlpha = 2130903619;
    public static final int attrLowerVBeta = 2130903687;
    public static final int attrLowerW = 2130903523;
    public static final int attrLowerWAlpha = 2130903620;
    public static final int attrLowerWBeta = 2130903689;
    public static final int attrLowerX = 2130903524;
    public static final int attrLowerXAlpha = 2130903621;
    public static final int attrLowerXBeta = 2130903690;
    public static final int attrLowerY = 2130903525;
    public static final int attrLowerYAlpha = 2130903622;
    public static final int attrLowerYBeta = 2130903691;
    public static final int attrLowerZ = 2130903526;
    public static final int attrLowerZAlpha = 2130903623;
    public static final int attrLowerZBeta = 2130903692;

    /**
     * From here on, fields copy R.attr values instead of holding literals. Each one takes the
     * R.attr field of the identical name, in whatever snake_case or camelCase spelling that field
     * uses. R is regenerated on each build, so these follow whatever IDs the build assigns, while
     * the literal run above stays exactly as written.
     */
    public static final int actionBackgroundColor = R.attr.actionBackgroundColor;
    public static final int actionButtonBackground = R.attr.actionButtonBackground;
    public static final int actionIconColor = R.attr.actionIconColor;
    public static final int articleBadgeColor = R.attr.articleBadgeColor;
    public static final int articleBadgeIconColor = R.attr.articleBadgeIconColor;
    public static final int articleItemBackground = R.attr.articleItemBackground;
    public static final int articleTypeColor = R.attr.articleTypeColor;
    public static final int attachIconActiveColor = R.attr.attachIconActiveColor;
    public static final int attachIconInactiveColor = R.attr.attachIconInactiveColor;
    /**
     * bubble_background and bubbleBackground read two different R.attr fields. Pointing either one
     * at the other spelling would make both yield the same ID. bubbleBackgroundColor,
     * bubbleBorderColor and bubbleColor are three more separate entries.
     */
    public static final int bubble_background = R.attr.bubble_background;
    public static final int bubbleBackground = R.attr.bubbleBackground;
    public static final int bubbleBackgroundColor = R.attr.bubbleBackgroundColor;
    public static final int bubbleBorderColor = R.attr.bubbleBorderColor;
    public static final int bubbleColor = R.attr.bubbleColor;
    /**
     * button_background and buttonBackgroundColor are likewise two separate R.attr references, not
     * one name in two spellings.
     */
    public static final int button_background = R.attr.button_background;
    public static final int buttonBackgroundColor = R.attr.buttonBackgroundColor;
    public static final int cardBackground = R.attr.cardBackground;
    public static final int carouselCardBackground = R.attr.carouselCardBackground;
    public static final int carouselFooterBackground = R.attr.carouselFooterBackground;
    public static final int chat_prompt_background_color = R.attr.chat_prompt_background_color;
    public static final int chat_prompt_icon_color = R.attr.chat_prompt_icon_color;
    public static final int clearIconTint = R.attr.clearIconTint;
    public static final int comment_background_color = R.attr.comment_background_color;
    public static final int comment_download_icon_color = R.attr.comment_download_icon_color;
    public static final int conversationItemBackground = R.attr.conversationItemBackground;
    /**
     * dialog_button_color and dialogButtonColor map to two R.attr fields. Changing a colour
     * through one leaves whatever the other resolves to untouched.
     */
    public static final int dialog_button_color = R.attr.dialog_button_color;
    public static final int dialogButtonColor = R.attr.dialogButtonColor;
    public static final int errorTextColor = R.attr.errorTextColor;
    public static final int fieldBorderColor = R.attr.fieldBorderColor;
    public static final int fileCommentBackgroundColor = R.attr.fileCommentBackgroundColor;
    public static final int fileInfoColor = R.attr.fileInfoColor;
    public static final int flagIconTint = R.attr.flagIconTint;
    public static final int footerBackground = R.attr.footerBackground;
    public static final int footnoteTextColor = R.attr.footnoteTextColor;
    public static final int iconFrameColor = R.attr.iconFrameColor;
    public static final int iconTint = R.attr.iconTint;
    public static final int innerBackgroundColor = R.attr.innerBackgroundColor;
    /**
     * The operator group matches the visitor group further down name for name, except
     * operatorMessageTextColor, which has no visitor twin. Adding one would need R.attr to have a
     * field of that exact name, or this class would not compile.
     */
    public static final int operatorBubbleColor = R.attr.operatorBubbleColor;
    public static final int operatorCommentDividerColor = R.attr.operatorCommentDividerColor;
    public static final int operatorCommentFileButtonColor = R.attr.operatorCommentFileButtonColor;
    public static final int operatorCommentFileIconColor = R.attr.operatorCommentFileIconColor;
    public static final int operatorCommentFileNameColor = R.attr.operatorCommentFileNameColor;
    public static final int operatorCommentFileSizeColor = R.attr.operatorCommentFileSizeColor;
    public static final int operatorCommentFileTypeColor = R.attr.operatorCommentFileTypeColor;
    /**
     * The operatorComment and operatorFile sets each cover six parts: button, divider, icon, name,
     * size and type. The visitor side repeats both sets, so adding a part to one set means adding
     * it in four places to keep them parallel.
     */
    public static final int operatorFileButtonColor = R.attr.operatorFileButtonColor;
    public static final int operatorFileDividerColor = R.attr.operatorFileDividerColor;
    public static final int operatorFileIconColor = R.attr.operatorFileIconColor;
    public static final int operatorFileNameColor = R.attr.operatorFileNameColor;
    public static final int operatorFileSizeColor = R.attr.operatorFileSizeColor;
    public static final int operatorFileTypeColor = R.attr.operatorFileTypeColor;
    public static final int operatorMessageTextColor = R.attr.operatorMessageTextColor;
    public static final int operatorTimeColor = R.attr.operatorTimeColor;
    /**
     * optionIconColor and optionsIconColor differ by a single letter but read separate R.attr
     * fields, with optionRowColor between them in the list.
     */
    public static final int optionIconColor = R.attr.optionIconColor;
    public static final int optionRowColor = R.attr.optionRowColor;
    public static final int optionsIconColor = R.attr.optionsIconColor;
    /**
     * The snake_case other_ run lines up with the self_ run below, except
     * other_comment_text_color, which has no self_ counterpart.
     */
    public static final int other_background_color = R.attr.other_background_color;
    public static final int other_border_color = R.attr.other_border_color;
    public static final int other_comment_border_color = R.attr.other_comment_border_color;
    public static final int other_comment_icon_color = R.attr.other_comment_icon_color;
    public static final int other_comment_progress_color = R.attr.other_comment_progress_color;
    public static final int other_comment_text_color = R.attr.other_comment_text_color;
    public static final int other_comment_thumb_color = R.attr.other_comment_thumb_color;
    public static final int other_comment_time_color = R.attr.other_comment_time_color;
    public static final int other_icon_color = R.attr.other_icon_color;
    public static final int other_progress_color = R.attr.other_progress_color;
    public static final int other_thumb_color = R.attr.other_thumb_color;
    public static final int other_time_color = R.attr.other_time_color;
    public static final int other_title_text_color = R.attr.other_title_text_color;
    /**
     * The camelCase other run pairs with the camelCase self run for card, detail text, info text
     * and progress. otherCommentTextColor has no self twin, and otherProgressColor is a different
     * field from other_progress_color.
     */
    public static final int otherCardColor = R.attr.otherCardColor;
    public static final int otherCommentTextColor = R.attr.otherCommentTextColor;
    public static final int otherDetailTextColor = R.attr.otherDetailTextColor;
    public static final int otherInfoTextColor = R.attr.otherInfoTextColor;
    public static final int otherProgressColor = R.attr.otherProgressColor;
    public static final int queueTimerColor = R.attr.queueTimerColor;
    /**
     * Each name in this prefixed run reads its own R.attr field. That includes the sender-name
     * colour and its Alt variant, and the sending, sent and read icon colours, which are three
     * separate entries. None of them falls back on another within this class.
     */
    public static final int salesIQAgentActive = R.attr.salesIQAgentActive;
    public static final int salesIQAgentOffline = R.attr.salesIQAgentOffline;
    public static final int salesIQAvatarBg = R.attr.salesIQAvatarBg;
    public static final int salesIQConfirmBorderColor = R.attr.salesIQConfirmBorderColor;
    public static final int salesIQDepartmentChipBorderColor = R.attr.salesIQDepartmentChipBorderColor;
    public static final int salesIQOperatorAttachmentIconColor = R.attr.salesIQOperatorAttachmentIconColor;
    public static final int salesIQOperatorIconColor = R.attr.salesIQOperatorIconColor;
    public static final int salesIQReadIconColor = R.attr.salesIQReadIconColor;
    public static final int salesIQSenderNameAltColor = R.attr.salesIQSenderNameAltColor;
    public static final int salesIQSenderNameColor = R.attr.salesIQSenderNameColor;
    public static final int salesIQSendingIconColor = R.attr.salesIQSendingIconColor;
    public static final int salesIQSentIconColor = R.attr.salesIQSentIconColor;
    public static final int salesIQStatusBarColor = R.attr.salesIQStatusBarColor;
    public static final int salesIQSuggestionChipBorderColor = R.attr.salesIQSuggestionChipBorderColor;
    public static final int salesIQSuggestionChipColor = R.attr.salesIQSuggestionChipColor;
    public static final int salesIQTheme1 = R.attr.salesIQTheme1;
    public static final int salesIQVisitorAttachmentIconColor = R.attr.salesIQVisitorAttachmentIconColor;
    public static final int salesIQVisitorIconColor = R.attr.salesIQVisitorIconColor;
    /**
     * seek_bar_color and seek_bar_row_background are separate attributes from the progress and
     * thumb colours in the self_ and other_ runs.
     */
    public static final int seek_bar_color = R.attr.seek_bar_color;
    public static final int seek_bar_row_background = R.attr.seek_bar_row_background;
    public static final int selectorBackgroundColor = R.attr.selectorBackgroundColor;
    public static final int self_background_color = R.attr.self_background_color;
    public static final int self_border_color = R.attr.self_border_color;
    public static final int self_comment_border_color = R.attr.self_comment_border_color;
    public static final int self_comment_icon_color = R.attr.self_comment_icon_color;
    public static final int self_comment_progress_color = R.attr.self_comment_progress_color;
    public static final int self_comment_thumb_color = R.attr.self_comment_thumb_color;
    public static final int self_comment_time_color = R.attr.self_comment_time_color;
    public static final int self_icon_color = R.attr.self_icon_color;
    public static final int self_progress_color = R.attr.self_progress_color;
    public static final int self_thumb_color = R.attr.self_thumb_color;
    public static final int self_time_color = R.attr.self_time_color;
    public static final int self_title_text_color = R.attr.self_title_text_color;
    public static final int selfCardColor = R.attr.selfCardColor;
    public static final int selfDetailTextColor = R.attr.selfDetailTextColor;
    public static final int selfInfoTextColor = R.attr.selfInfoTextColor;
    public static final int selfProgressColor = R.attr.selfProgressColor;
    /**
     * send_icon_color and sendIconColor are two different R.attr fields. send_icon_disabled_color
     * has no camelCase twin.
     */
    public static final int send_icon_color = R.attr.send_icon_color;
    public static final int send_icon_disabled_color = R.attr.send_icon_disabled_color;
    public static final int sendIconColor = R.attr.sendIconColor;
    public static final int share_send_background = R.attr.share_send_background;
    public static final int starSelectedColor = R.attr.starSelectedColor;
    public static final int starUnselectedColor = R.attr.starUnselectedColor;
    public static final int subtitleTextColor = R.attr.subtitleTextColor;
    public static final int surfaceColor = R.attr.surfaceColor;
    public static final int timeTextColor = R.attr.timeTextColor;
    public static final int titleActionButtonColor = R.attr.titleActionButtonColor;
    public static final int visitorBubbleColor = R.attr.visitorBubbleColor;
    public static final int visitorCommentDividerColor = R.attr.visitorCommentDividerColor;
    public static final int visitorCommentFileButtonColor = R.attr.visitorCommentFileButtonColor;
    public static final int visitorCommentFileIconColor = R.attr.visitorCommentFileIconColor;
    public static final int visitorCommentFileNameColor = R.attr.visitorCommentFileNameColor;
    public static final int visitorCommentFileSizeColor = R.attr.visitorCommentFileSizeColor;
    public static final int visitorCommentFileTypeColor = R.attr.visitorCommentFileTypeColor;
    public static final int visitorFileButtonColor = R.attr.visitorFileButtonColor;
    public static final int visitorFileDividerColor = R.attr.visitorFileDividerColor;
    public static final int visitorFileIconColor = R.attr.visitorFileIconColor;
    public static final int visitorFileNameColor = R.attr.visitorFileNameColor;
    public static final int visitorFileSizeColor = R.attr.visitorFileSizeColor;
    public static final int visitorFileTypeColor = R.attr.visitorFileTypeColor;
    /**
     * visitorTimeColor pairs with operatorTimeColor. other_time_color, self_time_color,
     * other_comment_time_color, self_comment_time_color and timeTextColor are further separate
     * time attributes, each with its own R.attr field.
     */
    public static final int visitorTimeColor = R.attr.visitorTimeColor;
}
