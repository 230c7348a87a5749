/*
 * Renders one conversation category row in a RecyclerView list and passes taps to a
 * ConversationListener. The constructor looks up the views once, applies the themed rounded
 * background and sets typefaces. bindConversation picks the icon and arrow drawables for the
 * current theme mode, sets the category name and count text, and rebinds the click so it carries
 * the category just bound.
 */
package app.chat.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.livechat.AttrIds;
import app.livechat.DrawableRes;
import app.livechat.IdRes;
import app.livechat.StringIds;
import app.state.Category;

import app.ui.CornerBackground;

import app.prefs.AppPreferences;

import app.chat.listener.ConversationListener;

public class ConversationItemHolder extends RecyclerView.ViewHolder {

    private RelativeLayout container;
    private TextView titleText;
    private TextView countText;
    private ImageView iconView;
    private ConversationListener listener;
    private ImageView arrowIcon;

    public ConversationItemHolder(View itemView, ConversationListener callback) {
        super(itemView);
        listener = callback;
        container = itemView.findViewById(IdRes.conversation_item_container);
        // The background colour comes from the theme when the holder is created, so a theme change
        // only affects holders created afterwards.
        CornerBackground.applyBackground(container, ColorUtils.getThemeColor(container.getContext(), AttrIds.conversationItemBackground));
        titleText = itemView.findViewById(IdRes.conversation_item_title);
        titleText.setTypeface(AppPreferences.getRegularTypeface());
        countText = itemView.findViewById(IdRes.conversation_item_count);
        countText.setTypeface(AppPreferences.getRegularTypeface());
        iconView = itemView.findViewById(IdRes.conversation_item_icon);
        arrowIcon = itemView.findViewById(IdRes.conversation_item_arrow);
    }

    /**
     * Both the icon and the arrow are chosen from the theme on every bind, unlike the article row,
     * which tints its arrow once in its constructor.
     */
    public void bindConversation(Category category) {
        // A null theme mode or any value other than "DARK" selects the light drawables.
        if ("DARK".equalsIgnoreCase(ColorUtils.getThemeMode(iconView.getContext()))) {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.conversation_icon_dark));
            arrowIcon.setImageDrawable(arrowIcon.getContext().getResources().getDrawable(DrawableRes.arrow_dark));
        } else {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.conversation_icon_light));
            arrowIcon.setImageDrawable(arrowIcon.getContext().getResources().getDrawable(DrawableRes.arrow_light));
        }
        titleText.setText(ChatSession.formatText(category.getCategoryName()));
        // Counts above 1 use the plural string. Counts of 1 or less use the single string, so 0 is
        // formatted with the single form.
        countText.setText(category.getCount() > 1 ? String.format(countText.getContext().getString(StringIds.conversation_count_plural), category.getCount()) : String.format(countText.getContext().getString(StringIds.conversation_count_single), category.getCount()));
        // The listener is replaced on each bind so a tap reports this category. A null listener
        // turns taps into no-ops.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCategoryClick(category);
            }
        });
    }
}
