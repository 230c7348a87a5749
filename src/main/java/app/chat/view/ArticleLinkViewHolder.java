/*
 * Renders a chat message that links to a help article as a fixed-width bubble with a badge, a type
 * label, a title and a time. The constructor looks up and styles the views once from theme
 * attributes. bind fills the text from the message's meta each time the holder is reused and
 * rewires the bubble's tap. openArticle passes the article and category ids and names to
 * ChatSession together with the current activity.
 */
package app.chat.view;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.listeners.OpenArticleListener;

import app.livechat.IdRes;
import app.livechat.AttrIds;
import app.livechat.StringIds;
import app.livechat.SalesIQ;
import app.chat.Message;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.state.Chat;
import app.prefs.AppPreferences;
import listeners.ItemClickHandler;
import listeners.ItemListener;

public class ArticleLinkViewHolder extends VisitorMessageViewHolder implements View.OnClickListener
{
    private LinearLayout container, badge;
    private TextView typeLabel, titleText, labelText, timeText;
    private ImageView iconView;

    public ArticleLinkViewHolder(View itemView, boolean self, ItemListener listener, ItemClickHandler actionListener)
    {
        super(itemView, self);
        super.setActionListener(listener);

        // The cast requires the container's layout params to be ConstraintLayout params, or it
        // throws ClassCastException. The bubble width is fixed here, once per holder, to the
        // maximum bubble width, and its height wraps content.
        container = itemView.findViewById(IdRes.articleContainer);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params.width = getMaxBubbleWidth();
        params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(params);


        badge = itemView.findViewById(IdRes.articleBadge);
        // The badge gets a rounded rectangle filled with the theme's badge colour, with 12 dp
        // converted to pixels before it is passed in.
        badge.setBackground(ColorUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, ColorUtils.resolveColor(badge.getContext(), AttrIds.articleBadgeColor), AppPreferences.dpToPx(12), 0, -1));

        typeLabel = itemView.findViewById(IdRes.articleTypeLabel);
        typeLabel.setTextColor(ColorUtils.resolveColor(typeLabel.getContext(), AttrIds.articleTypeColor));
        typeLabel.setTypeface(AppPreferences.getMediumTypeface());

        titleText = itemView.findViewById(IdRes.articleTitle);
        titleText.setTextColor(ColorUtils.resolveColor(titleText.getContext(),  android.R.attr.textColorPrimary));
        titleText.setTypeface(AppPreferences.getMediumTypeface());

        iconView = itemView.findViewById(IdRes.articleIcon);

        labelText = itemView.findViewById(IdRes.articleLabel);
        labelText.setTextColor(ColorUtils.resolveColor(labelText.getContext(), android.R.attr.textColorSecondary));
        labelText.setTypeface(AppPreferences.getRegularTypeface());

        timeText = itemView.findViewById(IdRes.articleTime);
        timeText.setTextColor(ColorUtils.resolveColor(timeText.getContext(), AttrIds.timeTextColor));
        timeText.setTypeface(AppPreferences.getRegularTypeface());
    }

    @Override
    public void bind(Chat chat, final Message item)
    {
        super.bind(chat, item);

        // When meta or its type is null, none of the texts below are set, so a recycled holder
        // keeps the title and time from its previous message.
        if (item.getMeta() != null && item.getMeta().getType() != null) {
            item.getMeta().getDescription();
            item.getMeta().getImageUrl();
            String type = item.getMeta().getType();
            if (type != null) {
                // Only a type of "article", in any case such as "Article", sets the label; any
                // other type leaves the label's previous text.
                if (type.equalsIgnoreCase("article")) {
                    typeLabel.setText(typeLabel.getContext().getResources().getString(StringIds.articleLabel));
                }
            }
            titleText.setText(item.getMeta().getArticleTitle());
            timeText.setText(item.getTimeLabel());
        }
        // A new listener replaces the old one on every bind and captures this item, so a recycled
        // holder opens the article of the message it now shows.
        container.setOnClickListener(view -> openArticle(item, view));
    }

    private void openArticle(Message item, View v)
    {
        // Without meta or an article id, a tap does nothing.
        if (item.getMeta() == null || item.getMeta().getArticleId() == null) {
            return;
        }
        // Both callbacks are empty, so neither a successful open nor a failure code changes this
        // view.
        ChatSession.openArticle(SalesIQ.getApplicationManager().getCurrentActivity(), item.getMeta().getArticleId(), item.getMeta().getArticleTitle(), item.getMeta().getCategoryId(), item.getMeta().getCategoryName(), new OpenArticleListener() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

}
