/*
 * Renders one article row in a RecyclerView list and reports taps on it. The constructor looks up
 * every child view once, gives the container its themed rounded background, sets the regular
 * typeface and puts a tinted drawable on the arrow. Later changes to the arrow only switch its
 * visibility. bindActionItem then fills the same views for each article it receives, so every
 * visible state is written on each bind and nothing from the previous row carries over.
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
import app.state.Article;

import app.ui.CornerBackground;

import app.prefs.AppPreferences;

import app.chat.listener.ActionItemListener;

public class ActionItemHolder extends RecyclerView.ViewHolder {

    private RelativeLayout container;
    private TextView titleText;
    private TextView countText, badgeText;
    private View badgeIcon;
    private ImageView iconView, arrowIcon;
    private ActionItemListener listener;

    public ActionItemHolder(View itemView, ActionItemListener callback) {
        super(itemView);
        listener = callback;
        container = itemView.findViewById(IdRes.article_item_container);
        CornerBackground.applyBackground(container, ColorUtils.getThemeColor(container.getContext(), AttrIds.articleItemBackground));
        iconView = itemView.findViewById(IdRes.article_item_icon);
        titleText = itemView.findViewById(IdRes.article_item_title);
        titleText.setTypeface(AppPreferences.getRegularTypeface());
        countText = itemView.findViewById(IdRes.article_item_count);
        countText.setTypeface(AppPreferences.getRegularTypeface());

        badgeText = itemView.findViewById(IdRes.article_item_badge_text);
        badgeText.setTypeface(AppPreferences.getRegularTypeface());
        badgeIcon = itemView.findViewById(IdRes.article_item_badge_icon);
        arrowIcon = itemView.findViewById(IdRes.article_item_arrow);
        // The drawable and its tint are set once here, and binding never replaces them.
        arrowIcon.setImageDrawable(ChatSession.getTintedDrawable(arrowIcon.getContext(), DrawableRes.article_badge_icon, ColorUtils.getThemeColor(container.getContext(), AttrIds.articleBadgeIconColor)));
    }

    /**
     * A recycled holder can carry the previous row's state, so this method sets the icon, both
     * texts, the badge visibility and the click target for every article.
     */
    public void bindActionItem(Article article) {
        // equalsIgnoreCase gives false for null or any value other than "DARK", so those cases all
        // fall through to the light icon.
        if ("DARK".equalsIgnoreCase(ColorUtils.getThemeMode(iconView.getContext()))) {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.article_icon_dark));
        } else {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.article_icon_light));
        }

        titleText.setText(ChatSession.formatText(article.getTitle()));
        // The plural format is chosen only for counts above 1. For example 5 uses the plural
        // string, while 1 and 0 both use the single string.
        countText.setText(article.getVisitorsViewed() > 1 ? String.format(countText.getContext().getString(StringIds.article_views_plural), article.getVisitorsViewed()) : String.format(countText.getContext().getString(StringIds.article_views_single), article.getVisitorsViewed()));
        // The badge icon, badge text and arrow show or hide together. For example 3 likes shows
        // all three with the text "3", and 0 hides all of them.
        if (article.getLikes() > 0) {
            badgeIcon.setVisibility(View.VISIBLE);
            badgeText.setVisibility(View.VISIBLE);
            arrowIcon.setVisibility(View.VISIBLE);
            badgeText.setText(String.valueOf(article.getLikes()));
        } else {
            badgeIcon.setVisibility(View.GONE);
            badgeText.setVisibility(View.GONE);
            arrowIcon.setVisibility(View.GONE);
        }
        // A new listener is installed on each bind and captures the article passed in, so a tap
        // reports the item bound at that moment. A null listener makes the tap do nothing.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onArticleClick(article);
            }
        });
    }
}
