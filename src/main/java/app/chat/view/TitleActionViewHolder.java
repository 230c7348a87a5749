/*
 * Shows a fixed title string, the message time, and an action button. The button is visible only
 * when the chat status is 2, and tapping it calls onActionClick on the stored listener.
 */
package app.chat.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.livechat.IdRes;
import app.livechat.AttrIds;
import app.livechat.StringIds;
import app.chat.Message;
import app.chat3.ColorUtils;
import app.state.Chat;
import app.ui.CornerBackground;
import app.prefs.AppPreferences;
import listeners.ItemClickHandler;

public class TitleActionViewHolder extends VisitorMessageViewHolder
{
    private TextView titleText;
    private TextView actionButton;
    private TextView bodyText;
    private ConstraintLayout container;
    private ItemClickHandler listener;

    public TitleActionViewHolder(View itemView, boolean self, ItemClickHandler listener)
    {
        super(itemView, self);
        this.listener = listener;
        container = itemView.findViewById(IdRes.titleActionContainer);
        // The cast requires ConstraintLayout params; the width is fixed to the text width limit
        // once per holder.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params.width = getMaxTextWidth();
        container.setLayoutParams(params);
        titleText = itemView.findViewById(IdRes.titleActionTitle);

        titleText.setTypeface(AppPreferences.getRegularTypeface());
        actionButton = itemView.findViewById(IdRes.titleActionButton);
        float radius = AppPreferences.dpToPx(12.0F);
        // Eight values: four zeros followed by four copies of the 12 dp radius, so only the
        // corners given by the last four entries are rounded.
        float[] outerR = new float[] { 0,0,0,0,radius, radius, radius, radius };
        CornerBackground.applyRounded(actionButton, ColorUtils.resolveColor(actionButton.getContext(), AttrIds.titleActionButtonColor), outerR);
        actionButton.setTypeface(AppPreferences.getMediumTypeface());
        bodyText = itemView.findViewById(IdRes.titleActionBody);
        bodyText.setTypeface(AppPreferences.getRegularTypeface());
    }

    @Override
    public void bind(Chat chat, Message item)
    {
        super.bind(chat, item);

        container.setMaxWidth(getMaxTextWidth());

        titleText.setText(StringIds.titleActionText);
        // A null chat, or any status other than 2, hides the button.
        if (chat != null && chat.getStatus() == 2) {
            actionButton.setVisibility(View.VISIBLE);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is checked at tap time, so a holder built with a null listener
                    // shows the button but ignores taps.
                    if (listener != null) {
                        listener.onActionClick();
                    }
                }
            });

        } else {
            actionButton.setVisibility(View.GONE);
        }
        // The body text shows the message's time label, not its content.
        bodyText.setText(item.getTimeLabel());
    }

}
