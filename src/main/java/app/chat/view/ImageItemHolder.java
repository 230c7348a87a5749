/*
 * Shows a chat message as a themed card holding an image, a title, a surface-colored bubble and
 * list, a footer and a time label. The constructor looks up each view once, pins the container to
 * the maximum bubble width and applies theme colors and the app typeface. Each call to bind
 * re-hides the optional views, renders the message text and time, and records the message type
 * that the image click handler checks at click time. clearImage empties the image view's drawable.
 */
package app.chat.view;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.Message;
import app.chat.Message.MessageType;
import app.chat2.FormService;
import app.livechat.AttrIds;
import app.livechat.IdRes;
import app.state.Chat;
import app.chat3.ColorUtils;
import app.prefs.AppPreferences;
import listeners.ItemClickHandler;

public class ImageItemHolder extends VisitorMessageViewHolder {

    private LinearLayout container;
    private CardView card;
    private ImageView image;
    private TextView title;
    private LinearLayout bubble;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;
    private RelativeLayout fileLayout;
    private LinearLayout footer;
    private LinearLayout statusLayout;
    private TextView subtitle;
    private RelativeLayout extraLayout;
    private TextView footnote;
    private ImageView icon;
    private TextView body;
    /**
     * Can be null, in which case image clicks do nothing.
     */
    private final ItemClickHandler listener;
    private ConstraintLayout textContainer;
    /**
     * Type of the message most recently passed to bind.
     */
    private MessageType contentType = null;
    private String cachedValue = null;

    public ImageItemHolder(View itemView, boolean isSelf, ItemClickHandler listener) {
        super(itemView, isSelf);

        this.listener = listener;

        container = itemView.findViewById(IdRes.imageMessageContainer);
        // The cast requires the container's parent to be a ConstraintLayout; the width is fixed to
        // the maximum bubble width and the height follows the content.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params.width = getMaxBubbleWidth();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Setting the params back applies the changed width and height to the container.
        container.setLayoutParams(params);

        card = itemView.findViewById(IdRes.imageCard);
        card.setCardBackgroundColor(ColorUtils.getColor(card.getContext(), AttrIds.cardBackground));
        image = itemView.findViewById(IdRes.messageImage);
        title = itemView.findViewById(IdRes.imageMessageText);
        title.setTypeface(AppPreferences.getTypeface());
        enableLinks(title);

        bubble = itemView.findViewById(IdRes.imageBubble);
        // SRC_ATOP paints the surface color only where the existing background is drawn, so the
        // bubble keeps its shape and takes the theme color.
        bubble.getBackground().setColorFilter(ColorUtils.getColor(bubble.getContext(), AttrIds.surfaceColor),
                PorterDuff.Mode.SRC_ATOP);

        list = itemView.findViewById(IdRes.imageList);
        list.getBackground().setColorFilter(ColorUtils.getColor(list.getContext(), AttrIds.surfaceColor),
                PorterDuff.Mode.SRC_ATOP);
        layoutManager = new LinearLayoutManager(list.getContext());
        fileLayout = itemView.findViewById(IdRes.fileLayout);

        footer = itemView.findViewById(IdRes.footerLayout);
        footer.setBackgroundColor(ColorUtils.getColor(footer.getContext(), AttrIds.footerBackground));
        statusLayout = itemView.findViewById(IdRes.statusLayout);
        subtitle = itemView.findViewById(IdRes.subtitleText);
        subtitle.setTypeface(AppPreferences.getTypeface());
        subtitle.setTextColor(ColorUtils.getColor(subtitle.getContext(), AttrIds.subtitleTextColor));
        extraLayout = itemView.findViewById(IdRes.extraLayout);
        footnote = itemView.findViewById(IdRes.footnoteText);
        // The footnote uses the same typeface as the other texts, but in bold.
        footnote.setTypeface(AppPreferences.getTypeface(), Typeface.BOLD);
        footnote.setTextColor(ColorUtils.getColor(footnote.getContext(), AttrIds.footnoteTextColor));
        icon = itemView.findViewById(IdRes.footerIcon);

        textContainer = itemView.findViewById(IdRes.textContainer);

        // Shows the message's time label, which bind sets.
        body = itemView.findViewById(IdRes.timeLabel);
        body.setTypeface(AppPreferences.getTypeface());
    }

    @Override
    public void bind(Chat chat, final Message message) {
        super.bind(chat, message);

        // Each bind hides these views again, so what shows does not depend on the message this
        // holder showed before.
        fileLayout.setVisibility(View.GONE);
        extraLayout.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);

        footer.setVisibility(View.GONE);

        // The text area is kept between the maximum bubble width minus 4dp and the full maximum
        // width, which is set at the end of bind; for example, with a maximum of 800px and 4dp
        // equal to 12px, the width stays between 788px and 800px.
        textContainer.setMinWidth(getMaxBubbleWidth() - AppPreferences.dpToPx(4));

        FormService.renderText(title, message.getMessage(), true);

        if (message.getMeta() != null) {
            message.getMeta().reset();
        }
        if (message.getMeta() != null) {
            message.getMeta().reset();
        }
        image.setVisibility(View.GONE);

        if (message.getMeta() != null) {
            message.getMeta().reset();
        }
        bubble.setVisibility(View.GONE);
        // Stored before the click listener is built, so a click compares against the type of the
        // message bound here.
        contentType = message.getMessageType();

        // A new listener replaces the old one on every bind and captures this message, so a click
        // reports the message most recently bound.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Clicks are forwarded only while contentType, the bound message's type,
                    // equals WidgetImage.
                    if (contentType == MessageType.WidgetImage) {
                        listener.onItemClicked(message);
                    } else {
                        // only widget images are supported here
                        message.getMeta().reset();
                        throw null;
                    }
                }
            }
        });

        // The time text is set on every bind, so a reused holder shows the time of the message now
        // bound.
        body.setText(message.getTimeLabel());
        textContainer.setMaxWidth(getMaxBubbleWidth());
    }

    public void clearImage() {
        image.setImageDrawable(null);
    }
}
