/*
 * Binds a card-style chat message into a bubble holding a title, an options list and a footer that
 * shows the sender's display name. The constructor looks up each view once. It gives the
 * container, header and bottom container a bubble drawable tinted with the theme's bubble color,
 * and tints both lists' backgrounds with the inner background color. bind renders the message text
 * and hides the options list and dismiss button. It then points the dismiss button at the bound
 * message and caps widths from the base class's maximum text width before the shared visibility
 * helper runs.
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

import listeners.ItemClickHandler;
import app.chat.Message;
import app.livechat.AttrIds;
import app.livechat.DrawableRes;
import app.livechat.IdRes;
import app.state.Chat;
import app.chat2.FormService;
import app.prefs.AppPreferences;
import app.chat3.ColorUtils;

public class CardListViewHolder extends VisitorMessageViewHolder {

    private ConstraintLayout container;
    private ImageView dismissButton;
    private TextView titleText;

    private RecyclerView optionsList;
    private LinearLayoutManager optionsLayoutManager;
    private LinearLayout headerLayout;

    private LinearLayout footerLayout;
    private RecyclerView footerList;
    private LinearLayoutManager footerLayoutManager;
    private ConstraintLayout bottomContainer;
    private TextView footerText;

    /**
     * Set once in the constructor and called from the dismiss button's listener with the message
     * bound at that time.
     */
    private ItemClickHandler clickHandler;
    public CardListViewHolder(View itemView, boolean self, ItemClickHandler clickHandler) {
        super(itemView, self);
        this.clickHandler = clickHandler;
        container = itemView.findViewById(IdRes.cardRoot);

        // The drawable must be set first because the next line tints whatever getBackground
        // returns; SRC_ATOP keeps the drawable's shape and alpha while replacing its color with
        // the theme's bubble color.
        container.setBackground(container.getContext().getResources().getDrawable(DrawableRes.bubbleBackground));
        container.getBackground().setColorFilter(ColorUtils.resolveColor(container.getContext(), AttrIds.bubbleColor), PorterDuff.Mode.SRC_ATOP);

        dismissButton = itemView.findViewById(IdRes.iconView);

        titleText = itemView.findViewById(IdRes.titleText);
        titleText.setTypeface(AppPreferences.getTypeface());
        enableLinks(titleText);

        optionsList = itemView.findViewById(IdRes.optionsList);
        // Tints the background the layout already gives the list, so the layout must define one
        // for getBackground to return a drawable.
        optionsList.getBackground().setColorFilter(ColorUtils.resolveColor(optionsList.getContext(), AttrIds.innerBackgroundColor), PorterDuff.Mode.SRC_ATOP);

        optionsLayoutManager = new LinearLayoutManager(optionsList.getContext());

        headerLayout = itemView.findViewById(IdRes.headerLayout);

        headerLayout.setBackground(headerLayout.getContext().getResources().getDrawable(DrawableRes.bubbleBackground));
        headerLayout.getBackground().setColorFilter(ColorUtils.resolveColor(headerLayout.getContext(), AttrIds.bubbleColor), PorterDuff.Mode.SRC_ATOP);

        footerLayout = itemView.findViewById(IdRes.footerLayout);
        footerLayout.getBackground().setColorFilter(ColorUtils.resolveColor(footerLayout.getContext(), AttrIds.bubbleColor), PorterDuff.Mode.SRC_ATOP);

        footerList = itemView.findViewById(IdRes.footerList);
        footerList.getBackground().setColorFilter(ColorUtils.resolveColor(footerList.getContext(), AttrIds.innerBackgroundColor), PorterDuff.Mode.SRC_ATOP);

        footerLayoutManager = new LinearLayoutManager(footerList.getContext());

        bottomContainer = itemView.findViewById(IdRes.bottomContainer);

        bottomContainer.setBackground(bottomContainer.getContext().getResources().getDrawable(DrawableRes.bubbleBackground));
        bottomContainer.getBackground().setColorFilter(ColorUtils.resolveColor(bottomContainer.getContext(), AttrIds.bubbleColor), PorterDuff.Mode.SRC_ATOP);


        footerText = itemView.findViewById(IdRes.footerText);
        footerText.setTypeface(AppPreferences.getTypeface());
    }

    @Override
    public void bind(Chat chat, Message message) {
        // Common visitor-message binding runs before this holder fills its own views.
        super.bind(chat, message);
        // The bubble color is applied again on every bind through the base-class helper, on top of
        // the tint set in the constructor.
        applyBubbleBackground(container, AttrIds.bubbleColor);

        // FormService renders the message body into the title, with self passed through so
        // rendering can differ between the holder variants.
        FormService.render(titleText, message.getMessage(), self);

        // Hidden on every bind so nothing shown for an earlier message stays visible in a recycled
        // holder.
        optionsList.setVisibility(View.GONE);
        if (message.getMeta() != null) {
            message.getMeta().refresh();
        }
        if (message.getMeta() != null) {
            message.getMeta().refresh();
        }

        // The dismiss button stays hidden on every bind, but its listener below is still replaced
        // so it targets the current message.
        dismissButton.setVisibility(View.GONE);

        footerText.setText(message.getDisplayName());

        // A new listener per bind captures this bind's message rather than one from an earlier
        // adapter position.
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onItemClick(message);
            }
        });

        // Both containers share the same cap.
        container.setMaxWidth(getMaxTextWidth());
        bottomContainer.setMaxWidth(getMaxTextWidth());

        // The title gets 28dp less than the containers: with a 300px limit at density 2, dp(28) is
        // 56px, leaving 244px for the text.
        titleText.setMaxWidth(getMaxTextWidth() - AppPreferences.dp(28));

        // The base helper gets true and a null view and decides how the container and footer text
        // show for this message.
        bindTextVisibility(message, true, container, footerText, null, false);
    }
}
