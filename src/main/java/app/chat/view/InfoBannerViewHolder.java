/*
 * Renders a rating banner for a chat message from its attachment. bind reads the attachment's
 * rating and rating message and picks one of three states. A rating of 1 to 3 shows a rating icon
 * and rating text and hides the action. A non-empty rating message shows feedback text. Anything
 * else shows a prompt with a visible action that opens the rating flow for the chat. showIcon
 * draws the icon in a rounded frame shifted toward the layout's start side, and every bind fills
 * the subtitle with the message's time label.
 */
package app.chat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewCompat;

import app.livechat.AttrIds;
import app.livechat.DrawableRes;
import app.livechat.IdRes;
import app.chat.Message;
import app.prefs.AppPreferences;
import app.state.Chat;
import app.ui.CornerBackground;
import app.chat3.ChatQueueHelper;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;

import java.util.Arrays;

public class InfoBannerViewHolder extends VisitorMessageViewHolder {
    private ConstraintLayout rootLayout;
    private final Group iconGroup;
    private final ImageView iconView;
    private TextView titleText;
    private TextView actionText;
    private final ConstraintLayout contentLayout;
    private TextView subtitleText;
    /**
     * Frame behind iconView; showIcon moves it by the same translation as the icon so the two stay
     * together.
     */
    private final View iconFrame;


    public InfoBannerViewHolder(View itemView, boolean self) {
        super(itemView, self);

        rootLayout = itemView.findViewById(IdRes.infoRoot);
        titleText = itemView.findViewById(IdRes.infoTitle);
        titleText.setTypeface(AppPreferences.getRegularTypeface());
        iconFrame = itemView.findViewById(IdRes.infoIconFrame);
        iconGroup = itemView.findViewById(IdRes.infoIconGroup);
        iconView = itemView.findViewById(IdRes.infoIcon);
        contentLayout = itemView.findViewById(IdRes.infoContent);
        actionText = itemView.findViewById(IdRes.infoAction);
        actionText.setTypeface(AppPreferences.getMediumTypeface());
        // Both values are 12dp. Radii indices 0 to 3 stay zero and indices 4 to 7 take these
        // values, so with 12dp each the split between the two names changes nothing.
        float topCorner = AppPreferences.dpToPx(12);
        float bottomCorner = AppPreferences.dpToPx(12);
        // only the bottom corners are rounded
        float[] radii = new float[8];
        Arrays.fill(radii, 0);
        radii[radii.length / 2]=topCorner;
        radii[radii.length / 2 + 1]=topCorner;
        radii[radii.length / 2+2]=bottomCorner;
        radii[radii.length / 2+3]=bottomCorner;

        // Set once in the constructor rather than per bind, since the background depends only on
        // the theme attribute read from actionText's context.
        CornerBackground.apply(actionText, ColorUtils.getAttrColor(actionText.getContext(), AttrIds.actionBackgroundColor), radii,true);


        subtitleText = itemView.findViewById(IdRes.infoSubtitle);
        subtitleText.setTypeface(AppPreferences.getRegularTypeface());
    }

    /**
     * Builds a fresh pill-shaped drawable for the icon frame: all eight radius values are 20dp,
     * filled with the icon frame colour and edged with a 0.67dp stroke in the bubble border
     * colour. showIcon calls it on each show, so frames never share one drawable instance.
     */
    private GradientDrawable createBackground(Context context) {
        GradientDrawable bgDrawable = new GradientDrawable();
        float radius = AppPreferences.dpToPx(20);
        float[] radii = new float[8];
        Arrays.fill(radii, radius);

        bgDrawable.setCornerRadii(radii);
        bgDrawable.setColor(ColorUtils.getAttrColor(context, AttrIds.iconFrameColor));
        bgDrawable.setStroke(AppPreferences.dpToPx(0.67f), ColorUtils.getAttrColor(context, AttrIds.bubbleBorderColor));
        return bgDrawable;
    }

    /**
     * Each bind starts with the icon group hidden, so a banner that showed an icon for one message
     * doesn't keep it for the next. showIcon is the only code here that makes the group visible
     * again.
     */
    @Override
    public void bind(Chat chat, Message message) {

        super.bind(chat, message);

        iconGroup.setVisibility(View.GONE);

        // All three widths derive from one value. If getMaxTextWidth() is 300px on a 1x screen,
        // the root may grow to 320, the content to 300 and the title to 272 (300 − 28).
        rootLayout.setMaxWidth(getMaxTextWidth() + AppPreferences.dpToPx(20));
        contentLayout.setMaxWidth(getMaxTextWidth());
        titleText.setMaxWidth(getMaxTextWidth() - AppPreferences.dpToPx(28));


        Drawable icon = null;
        int rating = 0;
        String ratingMessage = null;
        // With no attachment, rating stays 0 and ratingMessage stays null, which lands in the
        // prompt branch below.
        if(message.getAttachment()!=null) {

            // A null rating counts as 0, the same as having no rating.
            if (message.getAttachment().getRating() != null)
                rating = message.getAttachment().getRating();
            else
                rating = 0;

            ratingMessage = message.getAttachment().getRatingMessage();

        }

        // Replaced on every bind so a click opens rating for the chat passed in now. It only
        // matters in the prompt branch, the one case where actionText is left visible.
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatSession.openRating(actionText.getContext(), chat);

            }
        });
        // Only 1, 2 and 3 map to an icon. Any other non-zero rating, such as 4, still takes the
        // rating branch below with icon null, so showIcon gets null and shows the frame without an
        // image.
        switch (rating){
            case 3:
                icon = actionText.getContext().getResources().getDrawable(DrawableRes.ratingIconThree);
                break;
            case 2:
                icon = actionText.getContext().getResources().getDrawable(DrawableRes.ratingIconTwo);
                break;
            case 1:
                icon = actionText.getContext().getResources().getDrawable(DrawableRes.ratingIconOne);
                break;
        }

        // The order sets priority: a non-zero rating wins even when a rating message exists, and
        // an empty message string counts as no message.
        if(rating != 0) {
            titleText.setText(ChatSession.getRatingText(actionText.getContext(), rating));
            showIcon(icon);
            actionText.setVisibility(View.GONE);
        } else if (ratingMessage != null && ratingMessage.length() > 0) {
            titleText.setText(ChatSession.getFeedbackText(chat, titleText.getContext()));
            actionText.setVisibility(View.GONE);
        }else {
            titleText.setText(ChatSession.getRatingPromptText(chat, titleText.getContext()));
            actionText.setVisibility(View.VISIBLE);
        }


        subtitleText.setText(message.getTimeLabel());


    }

    /**
     * Shows the icon group and shifts icon and frame by 18dp toward the start side: negative X in
     * left-to-right layouts, positive in right-to-left. Both views get the same offset, and the
     * frame gets a newly built background on each call.
     */
    void showIcon(Drawable icon){
        iconGroup.setVisibility(View.VISIBLE);
        if (ChatQueueHelper.isRtl()) {
            iconView.setTranslationX(AppPreferences.dpToPx(6 + 12));
            iconFrame.setTranslationX(AppPreferences.dpToPx(6 + 12));
        }else {
            iconView.setTranslationX(-AppPreferences.dpToPx(6 + 12));
            iconFrame.setTranslationX(-AppPreferences.dpToPx(6 + 12));
        }
        iconView.setImageDrawable(icon);
        iconView.setVisibility(View.VISIBLE);
        ViewCompat.setBackground(iconFrame, createBackground(iconFrame.getContext()));

    }

}
