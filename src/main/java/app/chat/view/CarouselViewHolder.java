/*
 * Binds a carousel-style chat message made of a title, a horizontally scrolling item list and a
 * footer with the sender's display name. The constructor resolves the views and gives the left
 * container and the bubble rounded rectangle backgrounds in the theme bubble color with a 12dp
 * radius. It also makes the right container full width and sizes the left container to the base
 * bubble width plus 20dp. bind renders the message text into the title, refreshes meta when
 * present and sets the footer name.
 */
package app.chat.view;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import listeners.ItemClickHandler;
import app.chat.Message;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.state.Chat;
import app.chat2.FormService;
import app.prefs.AppPreferences;
import app.chat3.ColorUtils;

public class CarouselViewHolder extends VisitorMessageViewHolder {

    private LinearLayout leftContainer;
    private LinearLayout rightContainer;
    private TextView titleText;
    private RecyclerView itemList;
    private ConstraintLayout bubble;
    private LinearLayoutManager itemLayoutManager;
    private TextView footerText;

    private ItemClickHandler clickHandler;
    private int scrollPosition = 0;

    public CarouselViewHolder(View itemView, boolean self, ItemClickHandler clickHandler) {
        super(itemView, self);
        this.clickHandler = clickHandler;
        leftContainer = itemView.findViewById(IdRes.leftContainer);

        leftContainer.setBackground(ColorUtils.roundedBackground(
            GradientDrawable.RECTANGLE,
            ColorUtils.resolveColor(leftContainer.getContext(), AttrIds.bubbleColor),
            AppPreferences.dp(12),
                0,
                0
        ));

        rightContainer = itemView.findViewById(IdRes.rightContainer);
        // Replaces the layout params with FrameLayout params: width matches the parent and height
        // wraps the content.
        rightContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleText = itemView.findViewById(IdRes.carouselTitle);
        titleText.setTypeface(AppPreferences.getTypeface());
        enableLinks(titleText);

        itemList = itemView.findViewById(IdRes.itemList);
        // HORIZONTAL with reverseLayout false lays the items out left to right in one scrollable
        // row.
        itemLayoutManager = new LinearLayoutManager(itemList.getContext(), RecyclerView.HORIZONTAL, false);
        itemList.setLayoutManager(itemLayoutManager);

        // The cast requires leftContainer's parent to be a ConstraintLayout, or it throws
        // ClassCastException.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) leftContainer.getLayoutParams();
        // Width is fixed rather than wrapping, e.g. a 600px bubble width plus dp(20) = 40px at
        // density 2 gives 640px.
        layoutParams.width = getMaxBubbleWidth() + AppPreferences.dp(20);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        leftContainer.setLayoutParams(layoutParams);

        bubble = itemView.findViewById(IdRes.bubble);

        bubble.setBackground(ColorUtils.roundedBackground(
            GradientDrawable.RECTANGLE,
            ColorUtils.resolveColor(bubble.getContext(), AttrIds.bubbleColor),
                AppPreferences.dp(12),
                0,
                0
        ));

        footerText = itemView.findViewById(IdRes.carouselFooter);
        footerText.setTypeface(AppPreferences.getTypeface());
    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);

        // Rendering receives self so the text can be styled for the holder variant.
        FormService.render(titleText, message.getMessage(), self);
        if (message.getMeta() != null) {
            message.getMeta().refresh();
        }

        // A null display name leaves the footer empty, since TextView shows null text as empty.
        footerText.setText(message.getDisplayName());
    }
}
