/*
 * Shows a visitor-side message bubble with a title, a time label and an action button that can be
 * hidden. The constructor fixes the bubble width to the base class's maximum text width and styles
 * the views. bind fills the texts, and shows the button only for the last message when its meta
 * has actionEnabled set to true and the chat status is one of four codes. A tap on the button is
 * forwarded to the ItemClickHandler with no arguments.
 */
package app.chat.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.chat3.ColorUtils;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.livechat.StringIds;
import app.state.Chat;
import app.chat.Message;

import app.ui.CornerBackground;

import app.prefs.AppPreferences;

import listeners.ItemClickHandler;

public class ActionTextHolder extends VisitorMessageViewHolder {

    private ConstraintLayout container;

    private TextView actionText,titleText, bodyText;
    private ItemClickHandler callback;

    public ActionTextHolder(View itemView, boolean self, ItemClickHandler callback) {
        super(itemView, self);
        this.callback = callback;

        container = itemView.findViewById(IdRes.action_text_container);
        // The cast needs the container's layout params to be ConstraintLayout ones, which depends
        // on the layout the container sits in.
        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        lp.width = getMaxTextWidth();
        container.setLayoutParams(lp);

        titleText = itemView.findViewById(IdRes.action_text_title);
        titleText.setTypeface(AppPreferences.getRegularTypeface());

        actionText = itemView.findViewById(IdRes.action_text_button);
        actionText.setTypeface(AppPreferences.getMediumTypeface());
        int pad = AppPreferences.dpToPx(12);
        // The first four radius values stay zero and the last four are 12 dp each.
        float[] corners = {0,0,0,0, pad, pad, pad, pad};
        CornerBackground.applyBackgroundWithCorners(actionText, ColorUtils.getThemeColor(actionText.getContext(), AttrIds.actionButtonBackground), corners);
        bodyText  = itemView.findViewById(IdRes.action_text_body);
        bodyText.setTypeface(AppPreferences.getRegularTypeface());
    }

    private void onActionClick(View view) {
        if(callback!=null) callback.onActionClick();
    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);
        titleText.setText(message.getMessage());
        // This is the int overload of setText, so the label is read from string resources.
        actionText.setText(StringIds.action_button_label);

        // Boolean.TRUE.equals makes both a null meta flag and a false flag hide the button.
        boolean showAction = message.getMeta() != null && Boolean.TRUE.equals(message.getMeta().getActionEnabled());
        if (message.isLastMessage() && showAction) {
            // Only status codes 1, 5, 6 and 7 show the button. Any other status hides it even on
            // the last message.
            if(chat.getStatus() == 1 || chat.getStatus() == 7 || chat.getStatus() == 6 || chat.getStatus() == 5) {
                actionText.setVisibility(View.VISIBLE);
                actionText.setOnClickListener(view->{onActionClick(view);});
            } else {
                actionText.setVisibility(View.GONE);
            }
        } else {
            actionText.setVisibility(View.GONE);
        }

        bodyText.setText(message.getTimeLabel());
    }
}
