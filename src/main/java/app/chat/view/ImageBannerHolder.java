/*
 * Sets up a visitor message bubble meant to hold an image banner with a title, a subtitle and an
 * icon. The constructor sizes the container to the maximum bubble width with wrap-content height,
 * paints the background layout in the context background colour and sets typefaces. bind runs the
 * base binding and applies the maximum width again as a cap on the container.
 */
package app.chat.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.chat3.ColorUtils;
import app.livechat.IdRes;
import app.state.Chat;
import app.chat.Message;

import app.prefs.AppPreferences;

public class ImageBannerHolder extends VisitorMessageViewHolder {

    private ConstraintLayout container;
    private ConstraintLayout backgroundLayout;
    private ImageView imageView;
    private ImageView iconView;
    private TextView titleText;
    private TextView subtitleText;

    public ImageBannerHolder(View itemView, boolean self) {
        super(itemView, self);

        container = itemView.findViewById(IdRes.image_banner_container);
        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        lp.width = getMaxBubbleWidth();
        // Wrap-content height lets the banner grow to fit its image and texts instead of keeping
        // the layout's own height.
        lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(lp);

        backgroundLayout = itemView.findViewById(IdRes.image_banner_background);
        // The background colour is read from the item view's context once, when the holder is
        // created.
        backgroundLayout.setBackgroundColor(ColorUtils.getBackgroundColor(itemView.getContext()));

        imageView = itemView.findViewById(IdRes.image_banner_image);
        titleText = itemView.findViewById(IdRes.image_banner_title);
        titleText.setTypeface(AppPreferences.getRegularTypeface());

        subtitleText = itemView.findViewById(IdRes.image_banner_subtitle);
        subtitleText.setTypeface(AppPreferences.getRegularTypeface());

        iconView = itemView.findViewById(IdRes.image_banner_icon);
    }

    @Override
    public void bind(Chat chat, Message message) {
        super.bind(chat, message);

        // setMaxWidth on the ConstraintLayout limits how wide the container may become, on top of
        // the fixed width set in the constructor.
        container.setMaxWidth(getMaxBubbleWidth());
        if (message.getMeta() != null)
            message.getMeta().getImageInfo();
    }
}
