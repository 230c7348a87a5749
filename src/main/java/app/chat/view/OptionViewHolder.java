/*
 * Binds one article row in an option list: an optional header, the article title, and a tap that
 * hands the article to OptionListener. bind decides on each call whether the header shows and
 * which string it uses.
 */
package app.chat.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.livechat.IdRes;
import app.livechat.AttrIds;
import app.livechat.StringIds;
import app.chat3.ChatSession;
import app.chat3.ColorUtils;
import app.state.Article;
import app.ui.CornerBackground;
import app.prefs.AppPreferences;
import app.listeners.OptionListener;

public class OptionViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout actionRow;
    private TextView titleText, valueText;
    /**
     * Fixed per holder, so either every bind wires the row tap or none does.
     */
    private OptionListener listener;

    public OptionViewHolder(View itemView, OptionListener listener)
    {
        super(itemView);
        this.listener = listener;
        titleText = itemView.findViewById(IdRes.optionTitle);
        titleText.setTypeface(AppPreferences.getMediumTypeface());
        valueText = itemView.findViewById(IdRes.optionValue);
        valueText.setTypeface(AppPreferences.getRegularTypeface());

        actionRow = itemView.findViewById(IdRes.optionRow);

        // The row's background is coloured from the theme's option row colour once, at
        // construction.
        CornerBackground.applyColor(actionRow, ColorUtils.resolveColor(actionRow.getContext(), AttrIds.optionRowColor));

    }

    public void bind(final Article item, final boolean showTitle, final boolean needSpacing) {




        if (showTitle || needSpacing) {

            titleText.setVisibility(View.VISIBLE);
            // showTitle wins over needSpacing. Example: showTitle=false and needSpacing=true shows
            // optionHeaderSecond, while both false hides the header.
            titleText.setText(showTitle ? StringIds.optionHeaderFirst : StringIds.optionHeaderSecond);
        } else {
            titleText.setVisibility(View.GONE);
        }

        // The title is passed through ChatSession.formatText before display.
        valueText.setText(ChatSession.formatText(item.getTitle()));

        if (listener != null) {
            // A new listener replaces the old one each bind and captures this item, so a recycled
            // row reports the article it now shows.
            actionRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   listener.onArticleClick(item);
                }
            });
        }
    }
}
