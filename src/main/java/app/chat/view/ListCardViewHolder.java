/*
 * Holds the views of a list-card message: title, subtitle, link, chips, header row, two recycler
 * lists and a footer. The constructor fixes the container width and tints the header and second
 * list with the bubble colour. Each bind sets only the title, through FormService, with the
 * holder's self flag. Two LinearLayoutManagers are created per holder, one for each list's
 * context.
 */
package app.chat.view;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.livechat.IdRes;
import app.livechat.AttrIds;
import app.chat.Message;
import app.chat2.FormService;
import app.chat3.ColorUtils;
import app.state.Chat;
import app.prefs.AppPreferences;
import listeners.ItemClickHandler;

public class ListCardViewHolder extends VisitorMessageViewHolder
{
    private TextView titleText, linkText, subtitleText, footerText;
    private LinearLayout chipsContainer, headerRow;
    private RecyclerView itemList;
    private RecyclerView secondList;
    private LinearLayoutManager itemLayoutManager;
    private ImageView messageIcon;
    private LinearLayoutManager secondLayoutManager;
    private ConstraintLayout container;
    /**
     * Click handler passed in at construction; it is stored once per holder.
     */
    private ItemClickHandler listener;

    public ListCardViewHolder(View itemView, boolean self, ItemClickHandler l) {
        super(itemView, self);
        this.listener = l;

        // The cast below requires ConstraintLayout params on the container, or it throws
        // ClassCastException.
        container = itemView.findViewById(IdRes.listCardContainer);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        // The width is fixed once to the text width limit.
        params.width = getMaxTextWidth();
        params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(params);


        messageIcon = itemView.findViewById(IdRes.messageIcon);
        titleText = itemView.findViewById(IdRes.messageText);

        titleText.setTypeface(AppPreferences.getMediumTypeface());

        enableLinks(titleText);
        subtitleText = itemView.findViewById(IdRes.listCardSubtitle);

        subtitleText.setTypeface(AppPreferences.getRegularTypeface());

        chipsContainer = itemView.findViewById(IdRes.listCardChips);
        linkText = itemView.findViewById(IdRes.listCardLink);
        linkText.setTypeface(AppPreferences.getMediumTypeface());
        itemList = itemView.findViewById(IdRes.listCardItems);
        itemLayoutManager = new LinearLayoutManager(itemList.getContext());


        headerRow = itemView.findViewById(IdRes.listCardHeader);

        // SRC_ATOP tinting keeps the header background's shape and replaces its colour with the
        // bubble colour.
        headerRow.getBackground().setColorFilter(ColorUtils.resolveColor(headerRow.getContext(), AttrIds.bubbleBackgroundColor), PorterDuff.Mode.SRC_ATOP);

        secondList = itemView.findViewById(IdRes.listCardSecondList);
        // The second list gets the same tint, so both blocks share the bubble colour.
        secondList.getBackground().setColorFilter(ColorUtils.resolveColor(secondList.getContext(), AttrIds.bubbleBackgroundColor), PorterDuff.Mode.SRC_ATOP);

        secondLayoutManager = new LinearLayoutManager(secondList.getContext());
        enableLinks(subtitleText);

        footerText = itemView.findViewById(IdRes.listCardFooter);
        // This later call overrides the medium typeface set on linkText above, so the link text
        // ends up in the regular typeface.
        linkText.setTypeface(AppPreferences.getRegularTypeface());

    }

    @Override
    public void bind(final Chat chat, final Message item) {
        super.bind(chat, item);

        // The title is rendered from the message text, with self passed through to FormService.
        FormService.setMessageText(titleText,item.getMessage(), self);

        if(item.getMeta() != null) {
            item.getMeta().getCard();
        }
    }

}
